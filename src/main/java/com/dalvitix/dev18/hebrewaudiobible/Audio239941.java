/*
 * Runs one audio playlist screen: it lists tracks in a RecyclerView and drives playback through a
 * bound AudioService, with an AudioCacheService for downloads. The local playlist comes from one
 * of two places. It is either built at once from resource arrays, or requested from
 * Audio239941_PlaylistManager, which loads it from a JSON file or expands it and answers with
 * local broadcasts. onStart binds both services and registers four receivers, and onStop saves the
 * playlist, unbinds and unregisters them in turn. The playlist and audioService fields are the
 * shared state. Most handlers check isPlaylistActive first, so the service's list and this
 * screen's list only interact when they are the same playlist. Context-menu groups route per-track
 * actions to ringtone setting (gated by two permission steps), sharing, cache downloads and a
 * track-info dialog.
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
 * The activity is its own click listener for the transport buttons and the adapter's listener for
 * row taps and context menus. The adapter passes the row index, which is used as a playlist index
 * throughout.
 */
public class Audio239941 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	static {
		// Static state is shared by every instance of this screen; checkActivityState hands
		// activityState to its check method together with the tag "none".
		activityState = new ActivityState();
		defaultEnabled = true;
	}

	private static boolean defaultEnabled;

	private static AndromoActivity.ActivityState activityState;

    private LocalBroadcastManager broadcastManager;

    /**
     * The playback connection reconciles the service's playlist with the local one once the bind
     * completes, then runs any pending autoplay and refreshes the shuffle and repeat icons.
     */
    private ServiceConnection playbackConnection = (new ServiceConnection() {


        @SuppressWarnings("synthetic-access")
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds a reference whose get() can give null; every later use below checks
            // audioService, but serviceBound is set to true either way.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist handoff, so they first show whatever the
            // service was already doing, which may be another playlist.
            updateControls();
            // A service paused on this same playlist starts the blinking current-time label, as
            // the Paused broadcast would.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    if (Audio239941.this.blinker != null)
                        Audio239941.this.blinker.start();
                }
            }

            // Three cases. If the service has no playlist or an empty one, it takes the local list
            // from position 0 without resuming. If isSamePlaylist matches, the screen adopts the
            // service's instance instead, so both share one object and its current index. If the
            // lists differ, the service's list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // The adapter is repointed to the service's list, because its rows must show
                    // the object the service advances, not the now-discarded local copy.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if(adapter != null)
                        	adapter.setPlaylist(currentPlaylist);
                    }
                }
                // An AutoPlayTrack extra only starts playback when the service is stopped, or
                // paused on a different list, so a track already running is not cut off. The value
                // is reset to -1 either way. Example: extra 3 while the service plays this list,
                // so nothing is started and autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoLoad = false;
                } else if (pendingAutoLoad) {
                    playTrack(0);
                    pendingAutoLoad = false;
                }
            }
            // Icon state is read from the stored preferences through the getters, not from the
            // service, so the icons match the screen's own settings.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }


        @SuppressWarnings("synthetic-access")
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    });


    /**
     * The cache connection stores the cache service and prepares its files. Its bind result also
     * sets cacheBound in onStart, before this callback runs.
     */
    private ServiceConnection cacheConnection = (new ServiceConnection() {


        @SuppressWarnings("synthetic-access")
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // setCurrentFile is given the shared cache file name before mergeAndDeleteCache is
            // called with this screen's own cache file name; the two calls run in that order on
            // each connect.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio239941_cache.dat");
        }


        @SuppressWarnings("synthetic-access")
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache connection also drops loaderTask along with the bound flag.
            loaderTask = null;
        }
    });

	private int backgroundColor;
	/**
	 * Root view of the track-info dialog, created in onCreateDialog. It is null until dialog 2 is
	 * first created, and both resetTrackInfoDisplay and onSaveInstanceState guard for that.
	 */
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
    private TextView titleView;
    /**
     * Index passed to NowPlayingFormatter.getTitle when the share text built from the playlist
     * comes out empty.
     */
    int lastIndex = -1;
    /**
     * Pending ringtone request type: 1 ringtone, 2 notification sound, 3 alarm sound, and -1 for
     * none. It is written before any permission prompt so the result callbacks know which action
     * to resume.
     */
    private int pendingStorageRequest = -1;
    /**
     * Despite its name, this holds the playlist index of the track waiting for a permission, with
     * -1 for none. It is saved across recreation together with the type.
     */
    private int pendingRequestCode = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    private PlaylistCacheTask infoTask;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    boolean showingTrackInfo;
    int infoScrollY;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyColors from onCreate; these initial values stay only when
     * no toolbar theme attribute is found.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, so it lags behind the bindService
     * call.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice while a connection is
     * pending; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * Whether the playlist is built by the PlaylistManager service (expandable) or directly from
     * resource arrays; this also decides whether a refresh menu item exists and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Ringtone, notification and alarm actions are only offered and handled when their flag is
     * true; sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * When true, the next service connection or playlist refresh starts track 0 if the service is
     * idle or paused elsewhere.
     */
    private boolean pendingAutoLoad;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Item whose track info is being fetched. It is saved in the instance state, and a non-null
     * value after recreation makes onCreate request the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info-fetch task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * The six track-info strings feed dialog 2 and are saved and restored, so a rotated screen
     * shows the same info.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private TrackInfoLoader loaderTask;
    /**
     * Source whose stream metadata is skipped: isNewHtml returns false for it. The field is
     * volatile, so a write made on another thread becomes visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means no autoplay is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses and stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinker = (new BlinkTimer(new Runnable() {


        @SuppressWarnings("synthetic-access")
        @Override
        public final void run() {
            if (Audio239941.this.currentTimeView != null) {
                if (Audio239941.this.blinkVisible) {
                    Audio239941.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio239941.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied. Starting from false, the first tick
                // hides the label and the second shows it again.
                Audio239941.this.blinkVisible = !Audio239941.this.blinkVisible;
            }
        }
    }));


    /**
     * Self-rescheduling progress tick: it moves the seek bar and time label once per 1000 ms while
     * the service reports playing. The chain ends when playback stops or the seekBar field is
     * null.
     */
    private Runnable progressUpdater = (new Runnable() {


        @SuppressWarnings("synthetic-access")
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. setProgress clamps it to the
                    // bar's minimum, and the label is forced to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Only a playing service reposts the tick, so pausing ends the loop until
                    // updateControls starts a new one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    });


    /**
     * The base activity checks the shared static state with the tag "none".
     */
    @Override
    protected final boolean checkActivityState() { return activityState.check(this, "none"); }


	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio239941_activity_title);
	}


	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * onCreate does this in order: wire the controls, restore saved fields, read the autoplay
	 * extra, then either request the playlist from the manager service or build it directly, and
	 * finally apply the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239941_activity_title);

		// The music controls are inflated from their stub. With NO_ID the inflated root keeps
		// whatever id its own layout gives it, in place of the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them on every state change.
		if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // The RecyclerView is dereferenced without a check, so the audio_main layout must contain
        // R.id.recycler.
        recycler = ((RecyclerView) findViewById(R.id.recycler));
        recycler.setHasFixedSize(true);
        layoutManager = (new LinearLayoutManager(this));
        recycler.setLayoutManager(layoutManager);

		boolean pendingInfo = false;
		// Every key read here must match the key written in onSaveInstanceState, including
		// "LastBad7Html" and the two PendingPermission keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track-info fetch was cut short by recreation; pendingInfo
            // then shortens the playlist load age below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				pendingInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingStorageRequest = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A missing extra gives -1, which is the no-autoplay value. The fromNotification extra
            // is read, but its result is not kept.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoLoad = false;
        // When the manager is already loading or expanding, for example for the previous instance
        // before a rotation, no new request is sent; the playlist comes through the manager's
        // broadcast.
        boolean isLoading = Audio239941_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoading) {
            // Expandability is judged from the track types and files arrays; an expandable list is
            // loaded from the saved JSON with a max age of 24 * 60 * 60 * 1000 = 86,400,000 ms.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239941_track_types, R.array.Audio239941_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If track info was showing or still being fetched, the load request passes 0 as
                // the max age in place of one day.
                long loadMaxAgeMillis = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || pendingInfo)
                    loadMaxAgeMillis = 0L;
                loadPlaylist(loadMaxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // carrying the stored shuffle and repeat modes and this class name as its owner.
                Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
                // The same id string is used in expandPlaylist, so both ways of building this
                // playlist yield lists with the same id.
                expander.id = "Audio239941/playlist_351664_214224_239941";
                expander = expander.addTracks(this, R.array.Audio239941_track_files, R.array.Audio239941_track_titles,
                        R.array.Audio239941_track_descriptions, R.array.Audio239941_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
		} else {
			// After recreation the saved bundle already restored both flags; they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239941_track_types, R.array.Audio239941_track_files);
                needRefreshAction = playlistExpandable;
			}
			// updateRefreshState cannot find the menu item yet, so it sets progressWhenReady and
			// the spinner starts when the menu is created.
			if (Audio239941_PlaylistManager.isExpanding(this))
                updateRefreshState();
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The display rotation is recorded here.
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Passing -1 picks the primary color from the toolbar theme.
        applyColors(-1);
	}


    // -1 takes the primary color from the toolbar theme
    private void applyColors(int color) {
        // -1 reads the active color of the toolbar theme. If the theme attribute resolves to 0,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int attrId = (ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme));
            if (attrId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, attrId));
            }
        } else
            primaryColor = color;
        // secondaryColor starts as the primary color and is replaced by the theme's inactive
        // variant when the attribute exists. The shuffle and repeat indicators start in it and
        // switch to primary when on.
        secondaryColor = primaryColor;

        // The theme lookup is repeated because the explicit-color branch above skips the first
        // one.
        int attrId = (ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme));
        if (attrId != 0) {
            secondaryColor = (ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, attrId), primaryColor));
        }
        // Transport buttons, title and time labels take primaryColor; the two mode indicators take
        // secondaryColor until updateShuffleIcon or updateRepeatIcon repaint them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setTextColor(primaryColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(primaryColor);
    }


    /**
     * A buttonColor of -1 leaves the control strip's background alone; textColor goes through to
     * applyColors, where -1 again means the theme color.
     */
    @Override
	protected final void applyColors(int buttonColor, int textColor) {
        if (buttonColor != -1) {
            backgroundColor = buttonColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(backgroundColor);
        }
        applyColors(textColor);
    }


	/**
	 * Returns "audio_event"; callers call it without using the result.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}


    /**
     * onStart binds the playback service once, registers the audio, ringtone, playlist and cache
     * receivers, starts and binds the cache service, and then refreshes the controls. Each
     * registration is skipped while its receiver field is already set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind happens only when neither flag is set; playTrack may already have started a
        // bind, and onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = (new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class));
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // onStop unregisters each receiver and nulls it, so every onStart registers a fresh
        // instance; a non-null field here means one is still registered.
        if (audioReceiver == null) {
            IntentFilter stateFilter = (new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED"));
            stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = (new AudioServiceReceiver());
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = (new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET"));
            ringtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = (new SetRingtoneReceiver());
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = (new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = (new PlaylistManagerReceiver());
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            // The service is started as well as bound, so it keeps running after unbindService in
            // onStop.
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes the result of bindService, so it is true from the request on and
            // onStop unbinds even if the connection never arrived.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = (new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE"));
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = (new AudioCacheServiceReceiver());
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // audioService may still be null on a first start, so the controls show the idle state
        // until onServiceConnected refreshes them.
        updateControls();
    }


    /**
     * On return to a stopped screen an expandable playlist is refreshed. The ads refresh, then an
     * EXPANDED status triggers a new expansion and a SAVED status reloads the file with a one-day
     * max age. Other statuses do nothing.
     */
    @Override
	protected void onRestart() {
	    super.onRestart();
	    if (playlistExpandable) {
	        AdManager.refresh();
            PlaylistStatus status = Audio239941_PlaylistManager.getStatus(this);
            // getStatus reports the manager's last outcome.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long loadMaxAgeMillis = 24L * 60L * 60L * 1000L;
                loadPlaylist(loadMaxAgeMillis);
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
	 * onPause saves the list position and playback state, and retainingConfig is reset.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        // Saving on each pause lets refreshPlaylistView scroll back to the same row after the
        // screen returns or is rebuilt.
        savePosition();
		retainingConfig = false;
	}


	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}


	/**
	 * onStop tears down in order: save the expandable playlist, cancel the cache task, unbind
	 * playback, unregister the four receivers, unbind the cache service, then drop the cached
	 * views and stop the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is already saving or expanding, so it does not start
		// a second write of the same file.
		if (playlistExpandable) {
            if (!Audio239941_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet, which still needs
        // unbindService.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager
                    .unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager
                    .unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing seekBar ends the progress loop: a tick already posted finds the field null and
        // does not reschedule. titleView is found again by the next setTrackTitle.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
	}


	/**
	 * onDestroy cancels an info fetch still in flight so its callback finds no pending task, drops
	 * the service reference and stops the blink timer before the base teardown.
	 */
	@Override
	protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }


    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Saves everything onCreate reads back, including the pending fetch item, so an interrupted
	 * track-info request can restart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored infoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingPermissionType", pendingStorageRequest);
		savedInstanceState.putInt("PendingPermissionTrack", pendingRequestCode);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


    /**
     * Requests a fresh expansion from the manager service. A playlist shell carrying the id, modes
     * and owner, but no tracks, is placed in the manager's static slot. The intent names the four
     * resource arrays and the JSON file, and PLAYLIST_EXPANDED answers it.
     */
    private void expandPlaylist() {
        Intent expandIntent = (new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239941_PlaylistManager.class));
        Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
        expander.id = "Audio239941/playlist_351664_214224_239941";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // setCurrentPlaylist must run before startService: the service reads this shared slot, and
        // the receiver later reads the result from it through getCurrentPlaylist.
        Audio239941_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239941_track_files);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239941_track_titles);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239941_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239941_track_types);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239941_playlist.json");
        // SAVE_AFTER_EXPANDING is true, so the expanded list is written back to the JSON file that
        // loadPlaylist reads.
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        updateRefreshState();
    }


    /**
     * Points the adapter at the current playlist, restores the saved scroll row and runs any
     * pending autoplay. It does nothing without a RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recycler == null)
            return;
        // The adapter is created once with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = (new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio239941));
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recycler.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // "listIndex" comes from savePosition and defaults to row 0.
        SharedPreferences prefs = (getPreferences(Context.MODE_PRIVATE));
        if (prefs != null && layoutManager != null) {
            int index = prefs.getInt("listIndex", 0);
            layoutManager.scrollToPosition(index);
        }

        // Same autoplay rule as on service connection: play only if the service is stopped or
        // paused on a different list. The explicit track wins over pendingAutoLoad. With neither
        // set, the method returns early and the flag is left as is.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isLoaded))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoLoad) {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isLoaded))
                    playTrack(0);
            } else
                return;
            pendingAutoLoad = false;
        }

    }


    /**
     * A row tap plays that index; a negative position, such as a row no longer bound, is ignored
     * before any logging.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventKey();
        getString(R.string.Audio239941_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239941");
    }


    /**
     * Sets the current index on the local list and fetches the item through the adapter. Only when
     * both the item and the service exist does it hand the list over and start the service at that
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        RecyclerView.Adapter<?> adapter = (recycler.getAdapter());
        // An adapter still missing yields null here, which skips playback although the local index
        // has already moved.
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        // With audioService still null the request is dropped, so nothing plays until the service
        // connects.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent playIntent = (new Intent(audioService.getPlayAction(), null, this, audioService.getClass()));
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next updateControls find it again, and then
            // setTrackTitle writes the new track's text.
            titleView = null;
            // If the connection was lost, the playlist is rebound with the same intent; otherwise
            // the controls update at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            } else
                updateControls();
        }
    }


    /**
     * Applies a repeat mode to the service, to the local list, to the icon and to stored
     * preferences, then shows the message if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        // commit writes synchronously, so getRepeatMode reads the new value right away.
        SharedPreferences prefs = (getPrefs());
        if (prefs != null) {
            SharedPreferences.Editor editor = (prefs.edit());
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0){
        	showToast(message);
        }
    }


    /**
     * One fixed preferences file holds the shuffle and repeat modes. The list position goes to
     * getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Applies a shuffle mode to the local list and to the service's list, reshuffling when the
     * mode is SHUFFLE, then updates the icon, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's list gets the mode even when it is a different playlist from the local
        // one.
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when hasSameItems reports that
                // its items differ from the local list's.
                boolean sameItems = playlist != null && currentPlaylist.hasSameItems(playlist);
                if (!sameItems)
                    currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0){
        	showToast(message);
        }
    }


    /**
     * The stored name decides the mode, and OFF is the default when none is stored. valueOf throws
     * IllegalArgumentException for a name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Example: stored "ALL_TRACKS" gives ALL_TRACKS; nothing stored gives OFF.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // The playlist and service fallbacks are reached only when getPrefs returns null.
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
     * Works like getRepeatMode with key "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = (getPrefs());
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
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
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), for example on an empty list or with no fully visible row, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = (getPreferences(Context.MODE_PRIVATE));
            if (prefs != null) {
                SharedPreferences.Editor editor = (prefs.edit());
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track are written only together, and only with
                    // a loaded playlist.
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
     * Builds the options menu: share is shown as an icon, and the refresh item is kept only for an
     * expandable playlist. Common entries come from the base activity, which returns the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The two identical checks set the same action flag; the inner one also sets the share
        // icon.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. If a spinner was requested
        // before the menu existed, updateRefreshState now expands the item's action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshState();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // refreshMenuItem is set to null when the item is removed, so updateRefreshState and
        // stopRefreshAnimation skip it.
        return super.addCommonMenuItems(inflater, menu);
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(id);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK maps to the single entry, ALL_TRACKS to the all entry, and anything
                // else, OFF included, to the off entry.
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
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles options-menu choices; anything not marked handled goes on to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll row first, so the rebuilt list can return to it, and then
            // starts an expansion.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio239941_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239941");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the base activity's handler also runs
            // for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only with a loaded playlist; with none they fall through to
            // the base handler.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text is chosen in order: the service's now-playing text plus the URL of a URL
            // track, then the local current item, then NowPlayingFormatter's title. Example:
            // service text "Song", item a URL "u", so listening_to("Song") + " u".
            case R.id.share:
                String message = "";

                // The service's text counts only when it is non-empty and differs from no_track;
                // the URL is added even when that text was skipped.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (message.length() > 0)
                                message += " ";
                            message += currentItem.source;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the local current item is used, if an index is set
                    // (-1 means none).
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty message at this point always gets the formatter fallback, so the share
                // intent never carries empty text.
                if (message.length() == 0) {
                    String nowPlaying = NowPlayingFormatter.getTitle(this, lastIndex);
                    message = getString(R.string.listening_to, nowPlaying);
                }

                Intent intent = (new Intent(Intent.ACTION_SEND));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            // Stop goes to the service as a start command; without a bound service nothing
            // happens, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                handled = true;
                break;
            default:
                break;
        }
        // Returns true when handled here; otherwise the base activity decides.
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * True only with a bound service whose playlist isSamePlaylist reports equal to the local one.
     * Receivers, controls and seeking all use this as their gate.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Each entry carries the action in its group id and the playlist index in its item id;
     * onContextItemSelected reads both back. Nothing is added for an invalid index.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track-info dialog, and it is offered only when the item exists.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs telephony. Notification and alarm entries need only their
        // allowed flags.
        if (ringtoneAllowed && isTelephonyAvailable())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);

        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Before the cache service connects, CacheItem.empty() stands in for the entry, so the
            // menu still builds.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
            if (cacheItem.saved)
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }


    /**
     * Dispatches context actions by group id; item id -1 and unknown groups go to the base
     * activity. Groups 1 to 3 start the permission chain for ringtone, notification and alarm
     * sounds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in populateContextMenu.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                // Without the system write-settings permission, that permission is requested
                // first. onActivityResult then continues with the storage check through
                // handleStoragePermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        handleStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        handleStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        handleStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                return true;

            // Shares one track's now-playing text. An empty text falls back to the formatter
            // title, and a missing item or playlist shows an error toast.
            case 4:
                if (shareAllowed) {
                    String el;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            el = getNowPlayingText(audioItem);
                            // getNowPlayingText returns "" when the item has neither title nor
                            // source.
                            if (el.length() == 0) {
                                String nowPlaying = NowPlayingFormatter.getTitle(this, lastIndex);
                                el = getString(R.string.listening_to, nowPlaying);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, el);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;

            // Download-and-play. The play command is wrapped in a PendingIntent so the cache
            // service can fire it once the file is downloaded. A bound cache service takes it
            // directly; otherwise a DOWNLOAD intent carries it as the autoplay extra.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values, here and for the load
                            // intent, keep the two PendingIntents from matching each other, since
                            // the request code is part of PendingIntent identity.
                            int requestCode = RequestCodes.next();
                            // Both PendingIntents are immutable, as Android 12 and later require
                            // a mutability flag.
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent carries everything the service needs without this
                            // screen: track index, player type, playlist id, manager prefix,
                            // title, and a PendingIntent that reloads the playlist from its JSON
                            // file.
                            Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio239941_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                            // The load intent names the same JSON file that savePlaylist and
                            // expandPlaylist write.
                            Intent loadIntent = Audio239941_PlaylistManager.createLoadIntent(this,
                                    "Audio239941_playlist.json");
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                            // A null PendingIntent shows an error toast and sends no download
                            // request.
                            PendingIntent playPI = PendingIntent.getService(this, requestCode, playIntent, flags);
                            if (playPI != null) {
                                // The arguments passed are the source, false, true and the play
                                // PendingIntent.
                                if (cacheService != null)
                                    cacheService.enqueueDownload(audioItem.source, false, true, playPI);
                                else {
                                    Intent downloadIntent = (new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class));
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                            audioItem.source);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playPI);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getString(R.string.Audio239941_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239941");
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Download only. As with group 11, an unbound cache service gets a DOWNLOAD intent,
            // here with AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.source);
                        else {
                            Intent downloadIntent = (new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class));
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                    audioItem.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; if it is not bound, nothing is sent.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.source);
                }
                return true;

            // Groups 14 and 15 both play the chosen index.
            case 14:
                playTrack(index);
                getEventKey();
                getString(R.string.Audio239941_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239941");
                return true;

            case 15:
                playTrack(index);
                getEventKey();
                getString(R.string.Audio239941_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239941");
                return true;

            // Pause and stop act only when the service plays this playlist and the index is valid.
            // The command is not tied to that index, so whatever track the service holds is paused
            // or stopped.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isValidIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isValidIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Rewinds a track to 0. The service seeks only when it holds this playlist. The cache
            // service's stored playback position for the source is reset in both cases, and the
            // rows are redrawn when either reset happened.
            case 18:
                if (audioService != null && playlist != null) {
                    // The index must be valid for the service seek; the cache-only branch passes
                    // the index straight to getSource.
                    boolean audioServiceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index);
                    boolean refresh = false;
                    if (audioServiceHasPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getSource(index), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getSource(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.source);
                        } else {
                            Intent deleteIntent = (new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class));
                            deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                    audioItem.source);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            // Track info: the item is stored in pendingItem before showDialog(3), because
            // onPrepareDialog reads it there to start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Second permission step. With storage write granted, the sound is set at once; otherwise the
     * permission is requested, with the type (1 to 3) as request code so
     * onRequestPermissionsResult knows the action. Example: type 2 with index 7 granted gives
     * setRingtone(7, TYPE_NOTIFICATION).
     */
    private void handleStoragePermission(final int type, final int index) {
        pendingStorageRequest = type;
        pendingRequestCode = index;
        int permissionCheck = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Type and index are stored first, because the dialog and the permission callback reach
        // them only through the fields.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = (new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, which still holds the
                                // type stored above unless the dialog was cancelled.
                                ActivityCompat.requestPermissions(Audio239941.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingStorageRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingStorageRequest = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                });
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        onClickListener, (new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingStorageRequest = -1;
                                pendingRequestCode = -1;
                            }
                        }));
            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
        } else {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm sound; any other type
            // does nothing.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The pending request is cleared after direct handling, so a later onActivityResult
            // does not repeat it.
            pendingStorageRequest = -1;
            pendingRequestCode = -1;
        }
    }


    /**
     * Both buttons share one listener, which tells them apart by the which value; cancelling goes
     * to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok,
                        onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }


    /**
     * The request code is the type stored by handleStoragePermission, and the track comes from
     * pendingRequestCode. A denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: // 1=set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // 2=set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // 3=set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes passed to the base
        // activity.
        pendingStorageRequest = -1;
        pendingRequestCode = -1;
    }


    /**
     * First permission step: after confirmation, opens the system write-settings page for the
     * package named in the Uri. The answer returns to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingStorageRequest = type;
        pendingRequestCode = index;
        DialogInterface.OnClickListener onClickListener = (new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // MANAGE_WRITE_SETTINGS is a system settings screen, so the result comes
                        // back through onActivityResult, not onRequestPermissionsResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingStorageRequest = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        });
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClickListener, (new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingStorageRequest = -1;
                        pendingRequestCode = -1;
                    }
                }));
    }


    /**
     * Settings.System.canWrite exists from API 23, and earlier releases grant the permission at
     * install, so the check returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }


    /**
     * Entry point for the fetch callbacks: clears the pending fetch, then on the UI thread
     * replaces the progress dialog with the info dialog filled from the item and the stream
     * metadata.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        // Posting moves the dialog work onto the main thread, whichever thread the callback ran
        // on.
        if (handler != null) {
            handler.post((new Runnable() {

                @SuppressWarnings("synthetic-access")
                @Override
                public final void run() {
                    removeDialog(3);
                    // Metadata that is null, or is the same object StreamMetadata.empty() returns,
                    // takes the plain branch: the item title alone and no stream section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line, for
                        // example "Station", two line separators, then "Song".
                        if (metadata.getSongTitle().length() > 0)
                            trackTitle = item.title + nl + nl
                                    + metadata.getSongTitle();
                        else
                            trackTitle = item.title;
                        StringBuilder sb = (new StringBuilder());
                        // A non-zero streamStatus reads as online. The remaining lines list
                        // current and unique listeners, peak, max and bitrate, one per line.
                        sb.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackShoutcast = sb.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so resetTrackInfoDisplay hides
                    // those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is prepared each time it is shown, which runs resetTrackInfoDisplay
                    // with the fields set just above.
                    showDialog(2);
                    // The analytics label depends on whether the source equals lastBadHtml.
                    if (isNewHtml(item.source))
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }));
        }
    }


    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void clearPendingTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
        infoScrollY = 0;
    }


    /**
     * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
     */
    void updateTrackInfoViews() {
        // Only artist, album and year are copied to the item; its title and description stay as
        // they were.
        if (pendingItem != null) {
            pendingItem.artist = trackArtist;
            pendingItem.album = trackAlbum;
            pendingItem.year = trackYear;
        }
        pendingTask = null;
        pendingItem = null;
    }


    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void resetTrackInfoDisplay() {
        // Every section is shown with its heading and divider when its text is non-empty, and
        // hidden with GONE otherwise; the title falls back to track_has_no_title.
        if (!showingTrackInfo || trackInfoView == null)
            return;

        // Each lookup is checked for null, so a layout lacking a view skips that part.
        TextView titleText = (TextView) (trackInfoView.findViewById(R.id.title_text));
        if (titleText != null) {
            if (trackTitle != null && trackTitle.length() > 0)
                titleText.setText(trackTitle);
            else
                titleText.setText(getString(R.string.track_has_no_title));
        }

        View artistHeading = (trackInfoView.findViewById(R.id.artist_heading));
        View artistLine = (trackInfoView.findViewById(R.id.artist_line));
        TextView artistText = (TextView) (trackInfoView.findViewById(R.id.artist_text));
        // Artist, album, year and stream sections use the same pattern: heading, divider and text
        // switch visibility together.
        if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(trackArtist);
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

        View albumHeading = (trackInfoView.findViewById(R.id.album_heading));
        View albumLine = (trackInfoView.findViewById(R.id.album_line));
        TextView albumText = (TextView) (trackInfoView.findViewById(R.id.album_text));
        if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeading != null)
                albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
                albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
                albumText.setText(trackAlbum);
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

        View yearHeading = (trackInfoView.findViewById(R.id.year_heading));
        View yearLine = (trackInfoView.findViewById(R.id.year_line));
        TextView yearText = (TextView) (trackInfoView.findViewById(R.id.year_text));
        if (trackYear != null && trackYear.length() > 0) {
            if (yearHeading != null)
                yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
                yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
                yearText.setText(trackYear);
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

        View shoutcastHeading = (trackInfoView.findViewById(R.id.shoutcast_heading));
        View shoutcastLine = (trackInfoView.findViewById(R.id.shoutcast_line));
        TextView shoutcastText = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
                shoutcastText.setText(trackShoutcast);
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

        View descriptionHeading = (trackInfoView.findViewById(R.id.description_heading));
        View descriptionLine = (trackInfoView.findViewById(R.id.description_line));
        TextView descriptionText = (TextView) (trackInfoView.findViewById(R.id.description_text));
        if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeading != null)
                descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
                descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
                descriptionText.setText(trackDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                if (scrollView != null) {
                    // The scroll is posted so it runs after the new text is laid out; ScrollView
                    // clamps scrollTo to its content, so scrolling earlier could stop short of the
                    // saved offset. The scroll is restored only when there is a description.
                    scrollView.post((new Runnable() {

                        @SuppressWarnings("synthetic-access")
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, infoScrollY);
                        }
                    }));
                }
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


    /**
     * Returns false for a null source and for a source equal to lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }


    /**
     * Managed dialogs: the platform calls this once per id and keeps the dialog until
     * removeDialog, while onPrepareDialog runs on every show. Id 2 is the info dialog and id 3 the
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because resetTrackInfoDisplay and
                // onSaveInstanceState read from it later.
                trackInfoView = (inflater.inflate(R.layout.audio_track_info, null));
                dialog = ((new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title).setView(
                                trackInfoView)
                        .setPositiveButton(android.R.string.ok, (new DialogInterface.OnClickListener() {


                            @SuppressWarnings("synthetic-access")
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so a later
                                // save or restore does not reopen the dialog's contents.
                                showingTrackInfo = false;
                            }
                        }))
                        .setOnCancelListener((new DialogInterface.OnCancelListener() {

                            @SuppressWarnings("synthetic-access")
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }))
                        .create());
                break;

            case 3:
                // The progress dialog has no cancel button of its own; the cancel listener handles
                // the back key or an outside touch.
                ProgressDialog progress = (new ProgressDialog(this));
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener((new DialogInterface.OnCancelListener() {


                    @SuppressWarnings("synthetic-access")
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the task and removing the dialog means the next showDialog(3)
                        // creates a fresh dialog and starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }));
                break;

            default:
                dialog = (super.onCreateDialog(id));
                break;
        }
        return dialog;
    }


    /**
     * Showing dialog 3 starts the fetch for pendingItem. Live streams use MetadataFetchTask; other
     * items read their own tags from an asset descriptor or a file path. Each path reports back
     * through a listener or callback that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            resetTrackInfoDisplay();
            return;
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch metadata from their source unless it equals lastBadHtml, in
                // which case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    // Only in this branch is the source passed to the network fetch.
                    if (isNewHtml(item.source)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener callback = new Audio239941_TrackInfoResultListener(this, item);
                        MetadataFetchTask metadataTask = (new MetadataFetchTask(callback));
                        pendingTask = metadataTask;
                        metadataTask.execute(item.source);
                    } else
                        showTrackInfo(item, StreamMetadata.empty());
                } else {
                    pendingItem = item;
                    MetadataCallback callback = new Audio239941_TrackInfoMetadataCallback(this, item);
                    // Assets are read through an AssetFileDescriptor; any other item goes to
                    // FileInfoTask with its source string.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = (new AssetInfoTask(callback));
                        pendingTask = assetTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String assetFile = item.source;
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty, e.g. folder "f" and uri "a.mp3" open "f/a.mp3". Without
                            // a loaded playlist no folder is applied.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetFile = folder + "/" + assetFile;
                            afd = getAssets().openFd(assetFile);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the info dialog shows what the item
                            // itself says.
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new Audio239941_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // The file task gets the source as given, with no playlist folder prefix.
                        FileInfoTask fileTask = (new FileInfoTask(callback));
                        pendingTask = fileTask;
                        fileTask.execute(item.source);
                    }
                }
            } else {
                // A missing item posts the error runnable and logs the null case, without starting
                // a task.
                if (handler != null) {
                    handler.post(new Audio239941_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }


    /**
     * Request code 50 is the return from the write-settings page. If permission now exists, the
     * stored request moves on to the storage step; otherwise it is dropped. Example: type 1 with
     * index 4 stored gives handleStoragePermission(1, 4).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingStorageRequest != -1) {
                    // Both values must be set. A dialog cancelled before leaving resets them to
                    // -1, so nothing resumes.
                    if (pendingRequestCode != -1) {
                        int type = pendingStorageRequest;
                        int pos = pendingRequestCode;
                        handleStoragePermission(type, pos);
                    }
                }
            } else {
                pendingStorageRequest = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports a device that
     * cannot take calls.
     */
    private boolean isTelephonyAvailable() {
        boolean available;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            available = true;
        else
            available = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    }


    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for a ringtone. Each failure shows its own toast; success hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index)
                        : null;
                if (item != null) {
                    // A live stream has no fixed file to use, so the toast names the requested
                    // sound type through getTypeLabel.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service gets the playlist folder as well, to resolve an item's path;
                        // its outcome returns as a RINGTONE_SET or ERROR broadcast.
                        Intent setRingtoneIntent = (new Intent(this, SetRingtoneService.class));
                        setRingtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
    }


    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getTypeLabel(int type) {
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
     * Example: title "T", album "Al", no artist, year "Y", uri "u" gives "T (Al, Y) u". With no
     * title only the uri is used. If both are empty the result is an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the order album, artist, year. Example: no album,
                // artist "Ar", year "Y" gives "T (Ar, Y)"; year alone gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                // The source is appended only for URL items, so local files share their title
                // alone.
                if (item.isUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.source;
                }
                nowPlaying = title;
            } else {
                // With no title the source is used whether or not it is a URL.
                String uri = item.source;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.source;
            }
        }
        // The text is wrapped in the listening_to string only when non-empty; callers test for ""
        // to choose their fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }


    /**
     * Handles the transport and mode buttons; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int resId = v.getId();
        if (resId == R.id.play) {
            if (audioService != null) {
                // Play hands the local list to the service and resumes at its current index;
                // unlike playTrack, it does not reset the resume flag.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = (new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass()));
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventKey();
                getString(R.string.Audio239941_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239941");
            }
        } else if (resId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (resId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (resId == R.id.prev) {
            // Previous and next go to the service only while it plays this list; otherwise the
            // local index moves and the rows are redrawn, so the highlight shifts without playing.
            if (isPlaylistActive())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (resId == R.id.next) {
            if (isPlaylistActive())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (resId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (resId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;

                default:
                    break;
            }
        }

    }


    /**
     * The refresh spinner is the refresh item's expanded action view. Without the item yet, the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshState() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }


    /**
     * Collapses the spinner and drops any deferred start request, so a later menu rebuild does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }


    /**
     * Rebuilds the control strip from the service's state: idle values when this playlist is not
     * active; otherwise duration, title, position, the seek listener and the play or pause button.
     */
    @SuppressWarnings("deprecation")
    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            // The inactive branch resets the bar, times and title to their idle values and redraws
            // the rows.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter<?> adapter = (recycler.getAdapter());
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view must be
                    // found again, no title was set, or the title is no_track. An error message
                    // set by the receiver therefore stays while the view is cached.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // A new progress loop starts only while playing; the runnable keeps itself
                    // going from here.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                // The listener is replaced on every call, so only the latest one is installed.
                seekBar.setOnSeekBarChangeListener((new SeekBar.OnSeekBarChangeListener() {


                    @SuppressWarnings("synthetic-access")
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags count. They seek the service only while it plays this
                        // playlist, but the time label follows the drag in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // ignore
                    }


                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // ignore
                    }
                }));

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Asks the manager service to load the JSON playlist, no older than the given age. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long loadMaxAgeMillis) {
        Intent loadIntent = (new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.action.LOAD", null, this, Audio239941_PlaylistManager.class));
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239941_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAgeMillis);
        startService(loadIntent);
    }


    /**
     * The manager saves the playlist found in its static slot, so the slot is filled before the
     * save request goes out.
     */
    private void savePlaylist() {
        Intent saveIntent = (new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.action.SAVE", null, this,
                Audio239941_PlaylistManager.class));
        saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239941_playlist.json");
        // This writes to the same static slot that expandPlaylist fills and the receiver reads.
        Audio239941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Found in onCreate, or lazily here, and kept for the activity's lifetime.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of the two buttons is visible: pause only while the service plays this playlist,
     * play otherwise, including while another playlist plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlaylistActive();
        if(playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            int visibility = View.GONE;
            if (playingThisPlaylist)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if(pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; any other mode restores the
     * plain drawable in secondaryColor.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) (findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null) {
            // A null mode would throw here; both getters return a non-null mode.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted primaryColor,
     * and OFF or any other mode secondaryColor.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) (findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The tint from the colorPrimary attribute is replaced by the next
                    // setColorFilter call, so ALL_TRACKS ends up in primaryColor.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * One Toast object is reused and its text replaced on each call; empty or null messages show
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) (findViewById(R.id.time_total));
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) (findViewById(R.id.time_current));
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }


    /**
     * statusText is updated even if the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) (findViewById(R.id.track_title));
        if (titleView != null)
            titleView.setText(title);
    }


    /**
     * The label is forced visible, so stopping the blink on an invisible tick does not leave the
     * time hidden. Nothing happens until the label has been looked up once.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    // Hands the loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist loaded) {
        // Callers assign playlist = loaded before calling, so the isIdenticalTo check compares the
        // service's list with the list just loaded. If the service has a list and isSamePlaylist
        // rejects the loaded one, the method returns early and the service keeps its list.
        if (audioService != null && loaded != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.validate();
                // isIdenticalTo decides whether the index must be recomputed; when it reports a
                // match, only the player state is copied before the handoff.
                if (!audioList.isIdenticalTo(playlist)) {
                    if (!audioList.isSamePlaylist(loaded))
                        return;
                    int currentIndex = audioList.getCurrentIndex();
                    // If the service's stored index no longer points at the item it is playing,
                    // the item is located in the loaded list, first with indexOf, then by source.
                    // Example: playing source "s" found at 6 gives index 6.
                    if (currentIndex == -1
                            || !AudioItem.areSame(audioList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // An index still at -1 after both lookups fails isValidIndex, so the
                            // loaded list keeps its own index.
                            currentIndex = loaded.indexOf(audioItem);
                            if (currentIndex == -1)
                                currentIndex = loaded.indexOfSource(audioItem.source);
                        } else
                            currentIndex = -1;
                    }
                    if (loaded.isValidIndex(currentIndex))
                        loaded.setCurrentIndex(currentIndex);
                }
                // The service's player state is copied onto the loaded list before the handoff, so
                // the list reports the same playing or paused state.
                loaded.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }


	/**
	 * Type name reported to the base activity.
	 */
	@Override
	protected final String getActivityType() {
		return "Audio";
	}


    /**
     * Left empty without calling super, so the base activity's version does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
	}


    /**
     * Applies the manager service's results. Loaded and expanded lists replace the local one, keep
     * the stored modes, sync with the service and redraw the rows. A failed load triggers
     * expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service is bound and
                // has no list or the same list as before. Example: a bound service with a null
                // playlist gives true, and no service gives false.
                boolean wasLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode play = getShuffleMode();
                Playlist loaded = Audio239941_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The stored shuffle and repeat modes override those read from the file.
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = play;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The reloaded list is written back through the manager, carrying the modes
                    // applied above.
                    savePlaylist();
                    // wasLoaded implies a non-null service, so the dereference here is guarded;
                    // the second handoff puts the new instance in the service even when
                    // syncServicePlaylist returned early.
                    if (wasLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (Audio239941.this.blinker != null)
                                Audio239941.this.blinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable file falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded case repeats the loaded case but skips the save and the controls
                // refresh, since SAVE_AFTER_EXPANDING makes the manager write the file itself.
                boolean wasLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode play = getShuffleMode();
                Playlist loaded = Audio239941_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = play;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was returned.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				;
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239941.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// constant; of the listed statuses, only ERROR_EXPANDING changes the screen,
					// by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
					case ERROR_SAVING:
						return;

					case ERROR_LOADING:
						return;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
                        break;

					default:
						break;
					}
				}
			}
        }
    }


    /**
     * Both result actions are matched and nothing further is done on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
                ;
        }
    }


    /**
     * Mirrors the service's broadcasts in the controls, ignoring them all unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The gate comes first, so a state change for another playlist does not reset this
            // screen's controls.
            if (!isPlaylistActive())
                return;
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing leaves the position shown and starts the blink; Playing and
                        // Preparing stop it.
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already reads no_track.
                        // NOW_PLAYING_TEXT_CHANGED uses the same test to avoid reviving a title
                        // after the stop.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter<?> adapter = (recycler.getAdapter());
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Without the extra the position reads as 0, moving the bar and label back to the
            // start.
            if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String messageExtra = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (messageExtra != null && messageExtra.length() > 0) {
                    // Example: stopped service, title "Song", new text "Song" gives "". An empty
                    // or missing text always gives no_track.
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        messageExtra = "";
                } else {
                    messageExtra = getString(R.string.no_track);
                }
                setTrackTitle(messageExtra);
                return;
            }
            // Track changes are matched and then ignored; the following state and text broadcasts
            // update the strip.
            if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String messageExtra = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                // The error text goes into the title; updateControls then keeps it while the title
                // view stays cached, as it differs from no_track.
                if (messageExtra != null)
                    setTrackTitle(messageExtra);
            }
        } // end of onReceive
    } // end class AudioServiceReceiver


    /**
     * Every cache broadcast redraws all rows, since the adapter shows each track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recycler != null && recycler.getAdapter() != null)
                recycler.getAdapter().notifyDataSetChanged();
        }
    } // end AudioCacheServiceReceiver class


    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback. It returns whether anything changed, and onPostExecute redraws the rows only then.
     * It reads the activity's fields through its activity reference, which must be set before
     * execute.
     */
    @SuppressWarnings("unchecked")
    final class PlaylistCacheTask extends AsyncTask {


        Audio239941 activity;


        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service the pass reports no change.
            if (activity.playlist == null || activity.cacheService == null) {
                changed = false;
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // The two settings are read once per pass, so a change during the loop applies to
                // the next pass.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // The loop checks isCancelled on each item, so cancel(true) from onStop stops
                    // it between items.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = (item.source);
                            boolean onCurrent = item.isSameItem(current);
                            if (activity.cacheService.isLoaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.saved) {
                                    // A saved entry stays saved only when caching is enabled and
                                    // its file exists. Example: caching disabled makes this false,
                                    // so the entry is marked unsaved and changed becomes true.
                                    boolean dxist = cacheEnabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && (cacheItem.fileName.length() > 0)
                                                && ((new File(activity.cacheService.getPath(key)).exists()));
                                    if (!dxist) {
                                        activity.cacheService.setSaved(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry becomes saved if its file exists;
                                    // otherwise it drops back to READY. Both count as a change.
                                    boolean exists = cacheEnabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && (cacheItem.fileName.length() > 0)
                                                && ((new File(activity.cacheService.getPath(key)).exists()));
                                    if (exists)
                                        activity.cacheService.setSaved(key, true);
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are downloaded only with auto-download on, and
                                // never for live streams.
                                if (autoDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.source);
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // Example: an entry still PLAYING while the service moved to
                                    // another track, or another playlist, is set to STOPPED.
                                    if (!samePlaylist || !onCurrent) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state is set from the service even when its cache
                            // entry was not loaded.
                            if (samePlaylist && onCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        } // end if item != null
                    } // end for each item in playlist
                } else { // audioService == null
                    int size = activity.playlist.size();
                    changed = false;
                    // Without a playback service only the file checks run; no playing, streaming
                    // or queued states are touched.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = (item.source);
                            if (activity.cacheService.isLoaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.saved) {
                                    boolean dxist = cacheEnabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && (cacheItem.fileName.length() > 0)
                                                && ((new File(activity.cacheService.getPath(key)).exists()));
                                    // An entry whose file still exists is skipped with continue,
                                    // so it does not count as a change.
                                    if (!dxist) {
                                        activity.cacheService.setSaved(key, false);
                                    } else
                                        continue;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean dxist = cacheEnabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && (cacheItem.fileName.length() > 0)
                                                && ((new File(activity.cacheService.getPath(key)).exists()));
                                    if (dxist)
                                        activity.cacheService.setSaved(key, true);
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.READY);
                                    }
                                } else
                                    continue;
                                // Reached only after setSaved or setStatus ran above.
                                changed = true;
                            }
                        }
                    }
                } // end if audioService != null
            }
            return changed;
        }


        /**
         * Left empty: a cancelled pass does not redraw the rows.
         */
        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds. A cancelled pass
            // with changes still skips the redraw.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter<?> adapter = (activity.recycler.getAdapter());
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }


    } // end class PlaylistCacheTask


}
