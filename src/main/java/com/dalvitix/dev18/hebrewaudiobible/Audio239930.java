/*
 * An audio playlist screen that lists tracks in a RecyclerView, drives playback through a bound
 * AudioService and offers downloads, ringtones and track details from a long-press menu. A manager
 * service loads, expands and saves the list, while AudioCacheService tracks downloads; all of them
 * answer through local broadcasts that this class turns into UI updates. onStart binds both
 * services and registers the receivers, and onStop unbinds and unregisters them, so callbacks
 * arrive only while the screen is started. The fields playlist, audioService and cacheService are
 * shared by nearly every method, and the service connection and manager broadcasts keep the
 * activity's list and the service's list in step.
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
import android.widget.AdapterView;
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, so the adapter and the controls all route back into this one activity.
 */
public class Audio239930 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * the binding across onStop; nearly every action checks it for null before sending an intent.
	 */
	private AudioService audioService;
	/**
	 * True only after onServiceConnected and reset in onStop or on disconnect; together with
	 * bindPending it stops onStart from binding twice.
	 */
	private boolean serviceBound; // = false
	/**
	 * Set as soon as bindService is called, before the connection arrives, so a second onStart or
	 * playTrack does not issue another bind; onStop unbinds when either flag is set.
	 */
	private boolean bindPending; // = false
	/**
	 * The list this screen shows; replaced by manager broadcasts and, when the service already
	 * holds the same playlist, by the service's copy so both share one order.
	 */
	private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so onStop only unbinds when the bind actually
     * started.
     */
    private boolean cacheServiceBound;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field so the next start registers a fresh one.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    /**
     * Managed-dialog ids for showDialog: the progress dialog is shown while a metadata fetch runs,
     * and the info dialog shows its result.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Cancelled and cleared in onStop when set, so a running sync loop stops at its next
	 * isCancelled check.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * The running metadata fetch; cleared when a result arrives, and cancelled when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

    private static boolean firstRun = true;

    /**
     * Static, so one state object is shared by every instance of this screen and survives
     * recreation; checkActivityState hands it this activity with the "none" argument.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    private int controlsColor;

    @Override
    protected final boolean checkActivityState() { return activityState.check(this, "none"); }


    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }




    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio239930_activity_title); }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores state saved by onSaveInstanceState and then picks one of three
     * ways to get the playlist: wait for a manager already working on it, ask the manager to load
     * or expand it in the background, or build it at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239930_activity_title);

        // The controls layout is inflated into the stub; NO_ID as inflated id keeps the id
        // declared on the inflated layout's root instead of giving it the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsLayout = musicControls.inflate();
            if (controlsLayout == null) musicControls.setVisibility(View.GONE);
        }

        // The button fields are looked up lazily here and in updatePlayPauseButtons, so whichever
        // runs first fills them.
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


        // Fixed size lets the RecyclerView skip re-measuring itself when rows change, since its
        // size does not depend on the adapter's content.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasPendingTrackInfo = false; // track info was showing or being fetched before the activity was recreated
        // Each key read here is written by onSaveInstanceState under the same name; a non-null
        // pendingTrack means a fetch was in progress, which counts as pending track info just like
        // an open info dialog.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasPendingTrackInfo = showingTrackInfo;
            lastInvalidTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) hasPendingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText, so the title survives
            // another recreation.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 means no permission flow is pending; both values are restored so a request begun
            // before recreation can still finish in onRequestPermissionsResult or
            // onActivityResult.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track to auto-play; the index is consumed by refreshPlaylistAdapter or
            // onServiceConnected, whichever first has both a playlist and a service.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // The playlist manager may already be working on the list for this Activity
        if (Audio239930_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only a fresh start recomputes expandability; after recreation the saved values
            // stand. The chained assignment sets needRefreshAction and playlistExpandable to the
            // same result.
            if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239930_track_types, R.array.Audio239930_track_files);
            // While the manager is still expanding, the refresh item shows progress; if the menu
            // does not exist yet showRefreshItem sets a flag instead.
            if (Audio239930_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        else {
            // Will it be necessary to expand the list of audio items?
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239930_track_types, R.array.Audio239930_track_files);
			if (playlistExpandable) {
				// Yes. Load it in the background; a saved list may be up to one day old
                needRefreshAction = true;
                // A saved list is accepted if it is at most 86400000 ms old (24 × 60 × 60 × 1000,
                // one day); when the track-info dialog was open or being fetched before
                // recreation, 0 is passed as the maximum age instead.
                loadPlaylist(!showingTrackInfo && !hasPendingTrackInfo ? 86400000L : 0L);
            }
            else {
				// Not expandable, just load from resource arrays
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio239930/playlist_351664_214224_239930";
                Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Audio239930_track_files, R.array.Audio239930_track_titles,
                        R.array.Audio239930_track_descriptions, R.array.Audio239930_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                // The list is ready at once here, so the adapter is filled without waiting for any
                // manager broadcast.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation keeps its -1 default.
        if (display != null) rotation = display.getRotation();
        applyThemeColors(-1); // uses default colors from the current theme
    }

    /**
     * Fixed ARGB defaults that stay in place when the theme supplies no toolbar colors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * -1 means take the active color from the toolbar theme; any other value is used as the active
     * color directly. Play, pause, prev, next and the time and title texts get the active color,
     * while the shuffle and repeat indicators get the inactive one, which is how the indicators
     * show their off state.
     */
    private void applyThemeColors(int color) {
        if (color == -1) { // no toolbar background color specified
            int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, activeColor keeps its previous value rather than
            // being reset.
            if (attr != 0) {
                int[] theme = ThemeUtils.getToolbarColors(this, attr);
                color = ThemeUtils.getActiveColor(theme);
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one, so it still has a value when the
        // theme lookup below finds nothing.
        inactiveColor = activeColor;
        int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int[] theme = ThemeUtils.getToolbarColors(this, attr);
            inactiveColor = ThemeUtils.getInactiveColor(theme, activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar color unchanged; the toolbar color is always
     * passed on, and applyThemeColors treats -1 as "use the theme".
     */
    @Override
    protected final void applyColors(int backgroundColor, int toolbarBackgroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarBackgroundColor);
    }

    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    /**
     * Set when the instance is retained for a configuration change and cleared in onPause.
     */
    private boolean retainedForConfigChange;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * The refresh action item used as a progress indicator; null when the menu is not built yet or
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshItem call made before the menu existed; onCreateOptionsMenu then shows
     * the progress and showRefreshItem clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; it is saved so a
     * recreated activity rebuilds the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel, and saved so the dialog's
     * scroll position can be captured in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private TrackInfoLoader pendingTask;
    /**
     * seekBar and trackTitleView are dropped in onStop and found again by updatePlaybackUi and
     * setTrackTitle, so stale views are not kept after the screen stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to NowPlayingFormatter.getTitle as the share-text fallback when no other text is
     * available.
     */
    int lastTrackIndex = -1;
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
	/**
	 * "Audio".toLowerCase() + "_event" gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so rapid mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * The ringtone, notification and alarm entries of the context menu only appear when their flag
     * is true; share is enabled by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;


    /**
     * Binds the audio service, registers the four receivers and binds the cache service, then
     * draws the playback controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // An explicit intent naming AudioService; BIND_AUTO_CREATE creates the service if it
            // is not running, and audioServiceConnection receives the binder later.
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process, and it must be
        // unregistered with the same manager in onStop.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // If bindService returns false, cacheServiceBound stays false and onStop skips the
            // unbind, though the service started above keeps running.
            cacheServiceBound = bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Until the service connects, audioService may be null and this shows the no-track state;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * For an expandable list, the manager may have finished while the screen was in the
     * background: an EXPANDED status re-runs the expansion, and a SAVED status reloads the saved
     * file with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
			// The PlaylistManager may have finished working on the list while this activity was in the background.
			PlaylistStatus status = Audio239930_PlaylistManager.getStatus(Audio239930.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
                // Returning here keeps the load below from also running after an expansion has
                // been started.
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Load in background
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
     * Saves the scroll row and player state on every pause, so refreshPlaylistAdapter can scroll
     * back even after the process is gone.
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
        // Reloads the content ad into the same layout that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * Saves the list, stops background work, unbinds both services and unregisters every receiver,
	 * so no callback reaches a stopped screen.
	 */
	@Override
	protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, since expansion
        // saves on its own with SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio239930_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // bindPending counts too: unbindService also drops a bind whose connection has not arrived
        // yet.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next updatePlaybackUi and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the progress item and clears startProgressWhenReady.
        hideRefreshItem();
    }



	@Override
	protected void onDestroy() {
		// Cancelling the fetch and dropping pendingTrack keeps applyTrackInfo from writing tags
		// into an item after the screen is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
        audioService = null;

        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Writes the keys onCreate reads back; the track-info text fields are saved even when no
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Track info is still being fetched; show the progress dialog again after the activity is recreated.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
        outState.putString("LastBad7Html", lastInvalidTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // trackInfoScrollY is not written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction); // activity must restore progress bar when onCreateOptionsMenu() is called with this true
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Asks the manager to rebuild the list from the resource arrays: a playlist with only id,
     * modes and owner is set as the manager's current list first, then the EXPAND intent passes
     * the array ids and the file to save to. The result arrives as PLAYLIST_EXPANDED, and progress
     * shows until then.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239930_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio239930/playlist_351664_214224_239930";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClass = getClass().getName();
        // Set before startService, so the manager finds the shell list waiting when it handles the
        // EXPAND intent.
        Audio239930_PlaylistManager.setCurrentPlaylist(pe.build());
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239930_track_files);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239930_track_titles);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239930_track_descriptions);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239930_track_types);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239930_playlist.json");
        // The expanded list is saved to the same file that loadPlaylist and savePlaylist use, so
        // the next start can load it.
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use or swaps the list into the existing one, scrolls back to
     * the saved row, then auto-plays when an index or first-track request is waiting and both the
     * list and the service are present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239930));
        else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, the one savePlaylistState writes
        // listIndex to; row 0 is used when nothing was saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If either is missing, auto-play waits for onServiceConnected, which applies the same
        // rules.
        if (playlist != null && audioService != null) {
            // After getting the list, play a given track, or the first one, if needed
            if (autoPlayTrackIndex >= 0) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. This plays when the service is stopped, or when it is
                // paused on a different list; e.g. paused on this same list, nothing is restarted.
                if (audioService.isStopped() || audioService.isPaused() && !playlistLoaded) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared whether or not the track was played, so later refreshes do not replay
                // it.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayFirst) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistLoaded) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was requested, so the flag reset below is not needed.
                return;
            }
            autoPlayFirst = false;
        }
    }

	/**
	 * A negative index means the row has no position, so the click is ignored; otherwise the track
	 * plays and an analytics play event is logged.
	 */
	@Override
    public final void onTrackSelected(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getString(R.string.Audio239930_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239930");
    }

    /**
     * Marks the row current in this list, hands the list to the service and starts its play action
     * for that index. Nothing happens when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (pa != null) ? (AudioItem) pa.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startPosition 0 and resume off make the chosen track start from its beginning.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // With the cached view dropped, updatePlaybackUi takes the title from the service
            // again instead of keeping an older status text.
            trackTitleView = null;
            if (!serviceBound) {
                // The UI update is deferred: onServiceConnected calls updatePlaybackUi once the
                // new binding arrives.
                bindPending = true; // updatePlaybackUi() is called from onServiceConnected()
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * A named file shared by the REPEAT_MODE and PLAYLIST_MODE keys, separate from the
     * per-activity file that holds the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this list, updates the indicator and stores the mode
     * name, so getRepeatMode and the menu read it back; a non-empty toast text is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a following getRepeatMode reads the new value.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Sets the mode on both lists and shuffles this list when switching to SHUFFLE; the service's
     * list is shuffled separately when there is no activity list or hasSameItems reports it
     * differs from this one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioService_pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioService_pl != null) {
            audioService_pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioService_pl.hasSameItems(playlist) : true)
                    audioService_pl.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * The stored name goes through valueOf, which throws IllegalArgumentException for a name that
     * is not a RepeatMode constant; rm stays null only without a preference file, and then the
     * list, the service and finally OFF are tried in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode rm = null;
        if (prefs != null) {
            rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (rm == null) {
            if (playlist != null) rm = playlist.repeatMode;
            else if (audioService != null) rm = audioService.getRepeatMode();
            else rm = Playlist.RepeatMode.OFF;
        }
        return rm;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and
     * the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode sm = null;
        if (prefs != null) {
            sm = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (sm == null) {
            if (playlist != null) sm = playlist.shuffleMode;
            else if (audioService != null) sm = audioService.getShuffleMode();
            else sm = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return sm;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), along
     * with the list's player state and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", index);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Keeps share as an always-visible action, and keeps the refresh item only when the list can
     * be refreshed; when startProgressWhenReady is set, a playlist task started before the menu
     * existed gets its progress shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater i = getMenuInflater();
        i.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // A playlist task was started before the menu existed; show its progress now.
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass adds its shared items, and its result is returned as the method's result.
        return super.addCommonMenuItems(i, menu);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored modes, so
     * the radio state never lags behind a button toggle.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = shuffleSubmenu.findItem(id);
                if (mi != null) mi.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS get their own entries; OFF and any other value check
                // "off".
                switch (mode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: id = R.id.repeat_mode_off; break;
                }
                MenuItem mi = repeatSubmenu.findItem(id);
                if (mi != null) mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the two shuffle entries, so after changing the mode those calls
        // also go on to the superclass.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The repeat entries are only handled when a list exists; without one the call falls
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Builds share text from the service when it has a track: the now-playing title in
            // listening_to, plus the item's URL when it is one. Without a track, the list's
            // current item is used; if still empty, the fallback title from lastTrackIndex.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        // A space separates title and URL, so "Psalm 1" with a URL source becomes
                        // the listening_to text, a space, then the URL.
                        if (text.length() > 0) text += " ";
                        text += currentItem.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, lastTrackIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Saves the scroll position first, so refreshPlaylistAdapter can return to it when the
            // expanded list arrives, then restarts expansion and logs one event with this screen's
            // label and one without.
            case R.id.refresh: {
                savePlaylistState(); // save current list position
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239930_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239930");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
        }
        return (handled) ? true : super.onOptionsItemSelected(item);
    }

	/**
	 * True only when the service is connected and holds the same playlist as this screen; it keeps
	 * playback of another list from driving these controls.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * Each entry's group id selects the action and its item id carries the row index, which
     * onContextItemSelected reads back; groups 1 to 4 and 11 to 13 only appear for a valid index.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        boolean hasIndex = (playlist != null && playlist.isValidIndex(index));
        if (hasIndex) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs both the flag and a device with phone capability.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Remote files are downloaded to the audio cache (11 then plays it, 12 only
			// downloads), cancelled while queued or downloading (13) and deleted from it once there
			// (19).
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Without the cache service the empty CacheItem stands in, so the checks below
				// still have an object to read.
				CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
				if (cacheItem.saved) {
					menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
    }


    /**
     * The item id is the row index from populateContextMenu and the group id picks the action;
     * INVALID_POSITION and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == AdapterView.INVALID_POSITION) return super.onContextItemSelected(menuItem);

        Intent intent = null;
        boolean handled = true;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 share one flow: with write-settings access the storage permission is
            // requested next; otherwise the settings screen is opened first and onActivityResult
            // continues to the storage step.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String text = getNowPlayingText(item);
                            if (text.length() == 0) text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, lastTrackIndex));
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
            // Setting pendingTrack before showDialog matters: onPrepareDialog reads it to start
            // the fetch, and posts an error runnable when it is null.
            case 6: { // track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrack = item;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
                break;
            }
            // Builds a PendingIntent that later starts AudioService's PLAY action for this row,
            // carrying the playlist id, the manager prefix, the title and a second PendingIntent
            // that reloads the saved list file, then hands it to the cache so it fires after the
            // download.
            case 11: { // play and cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next, so the load
						// intent and the play intent do not replace each other.
						int code = RequestCodes.next();
						// Immutable, as Android 12 and later require a mutability flag.
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

						Playlist pl = playlist;
						String title = item.title;

						Intent service = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
						service.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
						service.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
						if (pl != null) service.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", pl.id);
						service.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239930_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) service.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);

						Intent loadIntent = Audio239930_PlaylistManager.createLoadIntent(this, "Audio239930_playlist.json");
						service.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

						PendingIntent playIntent = PendingIntent.getService(this, code, service, flags);
						if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URL, the autoplay flag and the play intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.source, false, true, playIntent);
                            }
                            else {
                                intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
							getEventName();
							getString(R.string.Audio239930_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239930");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
            // Same routing as group 11 but without autoplay: a direct download call when bound,
            // else a DOWNLOAD intent with AUTOPLAY false.
            case 12: { // download
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.source);
                        }
                        else {
                            intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
					}
				}
                break;
            }
            // Cancelling needs the bound cache service; with no binding the entry does nothing.
            case 13: { // stop caching
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.source);
					}
				}
                break;
            }
            // Groups 14 and 15 both play the row and log the same event as a row tap.
            case 14:
            case 15: { // play
                playTrack(index);
                getEventName();
                getString(R.string.Audio239930_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239930");
                break;
            }
            // Pauses only when this list is the service's and the row is its current track, so
            // pausing another row has no effect.
            case 16: { // pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the service's current track, rewinds playback and zeroes the stored position;
            // for any other row only the cache's stored position is zeroed. Rows are redrawn only
            // when something changed.
            case 18: { // reset
                if (audioService != null && playlist != null) {
                    boolean updateUi = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getSource(index), 0);
						}
                        updateUi = true;
                    }
                    else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getSource(index), 0);
						updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter pa = recyclerView.getAdapter();
                        if (pa != null) pa.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the downloaded file through the bound service, or with a DELETE intent when
            // not bound.
            case 19: { // delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteDownload(item.source);
						}
						else {
							intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
							startService(intent);
						}
					}
				}
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return (handled) ? true : super.onContextItemSelected(menuItem);
    }

    /**
     * Records type and row first, since the answer arrives later in a callback or after
     * recreation. Without the storage permission a rationale dialog or the system request follows,
     * with the type as request code; with it, the sound is set at once and the pending values
     * cleared.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio239930.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });

            } else {
                // The result arrives in onRequestPermissionsResult() with the type as request code
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1: setAsRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back-press or
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Callback for the request made with requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; the grant arrays are empty
        // when the request was cancelled, and then nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after any code, including those passed to the superclass, so a stale row index
        // is not reused.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

    }



    /**
     * Opens the system screen for modifying system settings for this app; its return comes to
     * onActivityResult with request code 50, which continues to the storage permission.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime check for this access, so it counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


	/**
	 * volatile makes a write from another thread visible to isNewTrackInfo; a source equal to it
	 * is shown with empty metadata and no fetch.
	 */
	volatile String lastInvalidTrackUrl;
	/**
	 * The item whose info is being fetched; set from the context menu and restored after
	 * recreation, and cleared when a result arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrack;



	/**
	 * Clears the fetch state at once, then on the main thread builds the dialog fields: the item
	 * title plus the metadata song title, a five-line status block for stream metadata, and the
	 * item's description. Finally it shows the info dialog and logs which kind of source it was.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata md) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					// Title gets the metadata description after a blank line. E.g. title "Psalm 1"
					// with description "Live" gives "Psalm 1", newline, newline, "Live". A nonzero
					// streamStatus shows the online status string.
					if (md != null && md != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
						if (md.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
									newline + newline + md.getSongTitle();
						}
						else {
						    trackInfoTitle = item.title;
                        }

                        // Five lines joined by the line separator: the online or offline status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString((md.streamStatus != 0) ?
										R.string.metadata_status_online : R.string.metadata_status_offline) +
										newline +
										getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) +
										newline +
										getString(R.string.metadata_peak_listeners, md.peakListeners) +
										newline +
										getString(R.string.metadata_max_listeners, md.maxListeners) +
										newline +
										getString(R.string.metadata_bitrate, md.bitrate);
					}
					else {
					    trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty on this path, so refreshTrackInfoViews
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new result opens the dialog at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					if (isNewTrackInfo(item.source)) Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					else Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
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
		if (pendingTrack != null) {
			// Storing the tags on the item lets getNowPlayingText add them as "(album, artist,
			// year)" when the track is shared.
			pendingTrack.artist = trackInfoArtist;
			pendingTrack.album = trackInfoAlbum;
			pendingTrack.year = trackInfoYear;
		}
		trackInfoTask = null;
		pendingTrack = null;
	}

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; the
     * dialog is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        // Does nothing unless the dialog is showing and its view exists; each section below is
        // hidden when its text is null or empty.
        if (!showingTrackInfo || trackInfoView == null) return;

        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                title.setText(trackInfoTitle);
            } else {
                title.setText(getString(R.string.track_has_no_title));
            }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }

        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }

        } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }

        } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }

        } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // Only the description section restores the saved scroll offset, as it is the one
                // that can outgrow the dialog.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // post() so the scroll position is restored after the layout pass
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
    }

	/**
	 * A null path never counts as new; any other path is new unless it equals lastInvalidTrackUrl.
	 */
	private boolean isNewTrackInfo(String path) {
		return (path != null && !path.equals(lastInvalidTrackUrl));
	}




    /**
     * Inflated with the info dialog and read by refreshTrackInfoViews and onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScrollY;

	/**
	 * Managed dialogs are created once per id and reused; removeDialog drops the cached one so the
	 * next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the scroll offset once the
                                // dialog is gone.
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
            }
            case GETTING_TRACK_INFO_DIALOG: {
				final ProgressDialog pd = new ProgressDialog(this);
				dlg = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog; with no task running, the cancel does nothing further.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }
        return dlg;
    }

    /**
     * Runs on every showDialog, so each track-info request starts a new fetch: stream metadata for
     * a live stream with a new source, asset details for an asset, file details for anything else.
     * A missing item posts an error runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                refreshTrackInfoViews();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem item = pendingTrack;
				if (item == null) {
                    if (handler != null) handler.post(new Audio239930_UnableToGetTrackInfoRunnable(this));
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
				else {
					if (item.type.isLiveStream()) {
						if (isNewTrackInfo(item.source)) {
							pendingTrack = item;
							MetadataFetchTask.ResultListener listener = new Audio239930_TrackInfoResultListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.source);
						}
						else {
							// A source already known as invalid skips the network and shows the
							// dialog with empty metadata.
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else {
						pendingTrack = item;
						MetadataCallback listener = new Audio239930_TrackInfoMetadataCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String path = item.source;
								String folder = playlist != null ? playlist.folder : null;
								// With folder "audio" and source "a.mp3" the asset path becomes
								// "audio/a.mp3"; an empty or null folder leaves the source as is.
								if (folder != null && !"".equals(folder)) path = folder + "/" + path;
								task.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();
								// When the asset cannot be opened, a fallback runnable is posted
								// for the same item.
								if (handler != null) {
									handler.post(new Audio239930_TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.source);
						}
					}
				}
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the settings screen; the access is checked again because
        // the screen returns no usable result code. If allowed and a request is still pending, the
        // storage step follows; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Refuses when external storage is not mounted, for live streams, and for a ringtone on a
	 * device without phone capability; otherwise SetRingtoneService does the work with the item,
	 * the list's folder and the type.
	 */
	private void setAsRingtone(int index, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				boolean valid = playlist.isValidIndex(index);
				if (valid) item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(service);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE rules it out.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
			case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
			// Every caller here passes one of the three RingtoneManager constants, so this branch
			// is reached only with another value.
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

    /**
     * Builds "title (album, artist, year)" from the parts present, then the URL if shareable,
     * wrapped in listening_to unless empty. E.g. title "Genesis 1", artist "Reader", no album or
     * year, gives "Genesis 1 (Reader)". Without a title it falls back to the URL, or to an empty
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With album "Book" and artist "Reader" and no year the title becomes "Genesis 1
                // (Book, Reader)"; the first present part opens the bracket and later ones follow
                // a comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) { title += ", " + artist; }
                        if (hasYear) { title += ", " + year; }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) { title += ", " + year; }
                    }
                    else if (hasYear) { title += year; }

                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.source;
                }
                text = title;
            }
            else if (item.source != null && item.source.length() > 0) {
                text = item.source;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Routes each control: play hands this list to the service; prev and next go through the
     * service when it plays this list, otherwise they move this list's selection and redraw;
     * shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no list.
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio239930_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239930");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // With no service on this list only the selection moves, and
                    // notifyDataSetChanged redraws the highlighted row.
                    playlist.previous();
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) pa.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) pa.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }

	/**
	 * -1 means none; see onCreate, where it is read from the intent.
	 */
	private int autoPlayTrackIndex = -1;

    /**
     * On connect: takes the service from the binder, refreshes the UI and applies the pending
     * auto-play, preferring the service's own list when it is the same playlist. On disconnect:
     * only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this list gets the same blinking time as a Paused
            // broadcast would start.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                // A paused service at connect time starts the blink, as a Paused broadcast would.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // The service has a non-empty list; if it is the same playlist it is adopted, so
                // shuffled order and current index come from the service.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl; // the service's copy may have been shuffled
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) { pa.setPlaylist(pl); }
                    }
                }
                else {
                    // With no list or an empty one, the service takes this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    // Same rule as in refreshPlaylistAdapter: play when the service is stopped, or
                    // when it is paused on a different list.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from the stored modes, now that the service's list may have
            // replaced this one.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // setCurrentFile and mergeAndDeleteCache both run at once on connect; the per-screen
            // cache file is merged into the shared one.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio239930_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped with the cache binding.
            pendingTask = null;
        }
    };

	// Toggles the visibility of the current time text
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
                if (titleBlinkOn) { currentTimeView.setVisibility(View.VISIBLE); }
                else { currentTimeView.setVisibility(View.INVISIBLE); }
                titleBlinkOn = !titleBlinkOn;
            }
		}
	});

	/**
	 * Polls the service once a second while it plays, moving the seek bar and time text; it stops
	 * rescheduling when the service stops playing, the service is gone or seekBar was cleared in
	 * onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			else if (seekBar == null) {
                /* do nothing */
            }
            else {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    // -1 means no position; the ProgressBar clamps progress below its minimum to
                    // 0, and the text shows 0:00.
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
		}
	};

    /**
     * Expands the refresh item's action view as a busy indicator; if the menu is not built yet,
     * onCreateOptionsMenu shows it later via startProgressWhenReady.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
			startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


	/**
	 * Without the seek bar nothing changes. When the service is missing or plays another list, the
	 * controls reset to the no-track state. Otherwise the seek range, times and title follow the
	 * service, polling starts while playing, and a user drag seeks.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				RecyclerView.Adapter pa = recyclerView.getAdapter();
				if (pa != null) pa.notifyDataSetChanged();
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service title replaces the shown text only when the view was dropped,
				// nothing was shown yet, or the placeholder is up, so metadata or error text from
				// broadcasts is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				int rawTime = audioService.getCurrentPosition();
				if (rawTime != -1) {
					seekBar.setProgress(rawTime);
					setCurrentTime(TimeFormatter.format(rawTime));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				rawTime = audioService.getDuration();
				if (rawTime != -1) {
					setTotalTime(TimeFormatter.format(rawTime));
				}
				else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// The first poll runs a second later, and progressUpdater reschedules itself
					// from then on.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar sb, int progress, boolean b) {
					// b is true only for user drags, so progress set from code does not seek; the
					// seek happens only while this list is the service's.
					if (b && audioService != null) {
						if (isPlayingPlaylist()) audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar sb) { }

				@Override
				public final void onStopTrackingTouch(SeekBar sb) { }
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
    }

    /**
     * Asks the manager to load the saved list file if it is at most maxAgeMillis old; the answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.action.LOAD", null, this, Audio239930_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239930_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager's current list must be set before SAVE is started, because the save intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.action.SAVE", null, this, Audio239930_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239930_playlist.json");
        Audio239930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service plays this
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it active; any other mode restores the shuffle
     * image with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE: shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL: shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one image; ALL_TRACKS and OFF use the plain repeat image,
     * told apart by the active or inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK: repeatIndicator.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_one_black_24dp)));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS: repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(Audio239930.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF: repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String str) {
		if (str != null && str.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(str);
				toast.show();
			}
		}
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later checks still
     * see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

	private void resetTitleBlink() {
		// Only acts once the time view has been found; it stops the blinker and leaves the text
		// visible.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The cache service maps the track's url to its cached file; null, empty or missing files
	 * count as unavailable.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. If the service holds another playlist it
		// is left alone; if it holds this same playlist, the new list's current index is set to
		// the service's current item so playback stays on the same track.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Callers assign the new list to the playlist field before calling, so this
				// compares the service's list with the new one.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// With service index 3 where item 3 is not the service's current item, the
					// current item is searched in the new list by item, then by source; if it is
					// found at 5, index 5 becomes current, and an index of -1 leaves the new list
					// unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) index = newPlaylist.indexOfSource(current.source);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state, so savePlaylistState stores
				// what the service is really doing.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * An empty override, so leaving the app through Home runs nothing here.
     */
    @Override
    protected void onUserLeaveHint() {}

	/**
	 * Reconciles each row's cache state with the files on disk and with the service's playback in
	 * the background, and redraws the rows afterwards when anything changed. The activity field
	 * must be set before execute, since doInBackground reads through it.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio239930 activity;

		@Override
		protected final Object doInBackground(final Object[] objects) {
			Playlist pl = activity.playlist;
			boolean changed = false;
			if (pl != null && activity.cacheService != null) {
				boolean cacheNew = CacheSettings.isEnabled();
				boolean cleanup = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, AudioItem.empty() stands in as current
					// item, so no row counts as current.
					boolean playlisting = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (playlisting) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on every row, so a cancel from onStop ends the loop
					// early.
					for (int i = 0;  i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.source;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (activity.cacheService.isLoaded(url)) {
								CacheItem cd = activity.cacheService.getItem(url);
								// A saved entry is unmarked unless caching is enabled and its file
								// exists; a DOWNLOADED entry becomes saved under those conditions,
								// and READY otherwise.
								if (cd.saved) {
									if (!(cacheNew && activity.isCachedFileAvailable(url))) {
										activity.cacheService.setSaved(url, false);
										changed = true;
									}
								} else if (cd.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheNew && activity.isCachedFileAvailable(url)) {
										activity.cacheService.setSaved(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.READY);
									}
									changed = true;
								}

								CacheItem.CacheState state = cd.state;
								// With auto-download on, queued downloadable entries are handed to
								// download again.
								if (cleanup && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.source);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!playlisting || !isCurrentItem)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlisting && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the saved and downloaded reconciliation runs;
					// continue skips rows that need no change, so changed stays false for them.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.source;
							if (activity.cacheService.isLoaded(url)) {
								CacheItem cd = activity.cacheService.getItem(url);
								if (cd.saved) {
									if (cacheNew && activity.isCachedFileAvailable(url)) {
										continue;
									}
									activity.cacheService.setSaved(url, false);
								} else {
									if (cd.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheNew && activity.isCachedFileAvailable(url)) {
										activity.cacheService.setSaved(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(final Object result) {
			// onPostExecute runs on the main thread; rows are redrawn only when the sync changed
			// something and was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter pa = activity.recyclerView.getAdapter();
				if (pa != null) {
					pa.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the two SetRingtoneService actions registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Any of the four cache broadcasts redraws every row, so download and cache states refresh
     * without knowing which track changed.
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
     * Turns manager results into UI: a loaded or expanded list replaces this one and is synced to
     * the service, a missing saved list starts an expansion, and an expansion error collapses the
     * progress item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service is playing along when it has
                // no list or already holds this playlist.
                boolean playlisting = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the switch and applied to the new list, so a reload
                // keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio239930_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the loaded list back to the file once it has the current modes and
                    // index.
                    savePlaylist();

                    if (playlisting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking time if the service is paused on the new list, as
                    // after a fresh connect.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it from the resources in the background.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without a separate save since expansion
                // already saved the list, and with the progress item collapsed.
                boolean playlisting = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio239930_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlisting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Collapsed even when no list came back, so the busy indicator never stays on.
                hideRefreshItem();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239930.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, by stopping the progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: break;
                        case ERROR_LOADING: break;
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this screen's list.
			if (!isPlayingPlaylist()) return;

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant: Preparing shows the new
                // title with time reset, Stopped resets controls and clears the title, Paused
                // starts the blink, Playing does a full refresh.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A real title is blanked on stop; the no_track placeholder is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    }
                    case Playing: {
                        // The full refresh also restarts the one-second position polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    default: break;
                }

				// Rows are redrawn after every state change so the playing row's marker follows.
				RecyclerView.Adapter pa = recyclerView.getAdapter();
				if (pa != null) pa.notifyDataSetChanged();

			}
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track placeholder; when the service is stopped
                // and a real title is up, the title is blanked instead of taking the new text.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                // A null error message leaves the current title unchanged.
                if (msg != null) setTrackTitle(msg);
            }
		}
	}
}
