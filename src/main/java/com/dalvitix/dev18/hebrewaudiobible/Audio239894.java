/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * keeps them in step with a bound playback service and a bound audio cache service through their
 * local broadcasts. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by a separate playlist manager service whose broadcasts replace
 * it and hand it on to the playback service. Services are bound and receivers registered in
 * onStart and undone in onStop, while the list's scroll position and playback state go to
 * preferences on each pause. Long-pressing a row offers track info dialogs, sharing, cache
 * downloads and, after permission checks, setting the track as a ringtone, notification or alarm
 * sound.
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
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for every control button, and as the adapter's row-tap and
 * context-menu listener, so PlaylistAdapter calls back into onTrackSelected and
 * populateContextMenu.
 */
public class Audio239894 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;

    /**
     * Static, so one state object is shared by every instance of this activity; it is read only
     * through checkActivityState.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    private LocalBroadcastManager broadcastManager;
    /**
     * Assigned from the binder in audioConnection and cleared in onDestroy; nearly every method
     * checks it for null because it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * Assigned only when cacheConnection connects; callers fall back to sending intents to the
     * cache service while it is null.
     */
    private AudioCacheService cacheService;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and dropped in onStop, so a running sync never outlives the started state.
     */
    private CacheSyncTask cacheTask;

    protected LinearLayoutManager layoutManager;
    /**
     * Inflated in onCreateDialog for the track info dialog; refreshTrackInfo and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Set true when a configuration-change instance is retained and reset to false in every
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the next connected service or playlist view update plays track 0 and clears it.
     */
    private boolean refreshPending;
    /**
     * The refresh menu item whose action view is expanded while the playlist is expanding; null
     * before the menu exists or when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refreshing was asked for before the menu existed, so onCreateOptionsMenu can
     * start it once the item is found; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Which context action (1 ringtone, 2 notification sound, 3 alarm sound) is waiting on a
     * permission or settings result; UNKNOWN_REQUEST_CODE when none is pending.
     */
    private int pendingRequestCode;
    /**
     * Row the pending action applies to, paired with pendingRequestCode; both are saved in the
     * instance state so a result after recreation still finds them.
     */
    private int pendingTrackIndex;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; track info work is posted through it.
     */
    private final Handler handler;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private Playlist playlist;
    protected RecyclerView playlistView;
    private CacheSyncTask cacheRefreshTask;
    private boolean cacheBound;
    /**
     * The last text passed to setTrackTitle; refreshPlaybackUi and the receivers compare it with
     * the no_track string to tell whether a real title is showing.
     */
    private String statusText;

    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Passed to NowPlayingFormatter.getTitle for the fallback share text when no track text can be
     * built.
     */
    int streamId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Runs the blink runnable built in the constructor; startTitleBlink and stopTitleBlink drive
     * it.
     */
    private BlinkTimer blinkTimer;
    private TextView totalTimeView;
    private TextView titleView;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode;

    /**
     * One toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast;

    /**
     * Tint for the active controls and for mode indicators that are switched on.
     */
    private int primaryColor;
    /**
     * Tint for mode indicators that are switched off, derived from primaryColor in applyColors.
     */
    private int secondaryColor;

    /**
     * True once onServiceConnected ran; together with serviceBinding it keeps onStart from binding
     * a second time.
     */
    private boolean serviceBound;
    /**
     * True from the bind request until onStop, covering the gap before the connection callback
     * arrives.
     */
    private boolean serviceBinding;

    /**
     * These flags gate the matching context menu entries and actions; the constructor turns the
     * ringtone, notification and alarm entries off and sharing on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;

    /**
     * Last background color applied to the controls bar; -1 passed to applyColors leaves it as it
     * was.
     */
    private int backgroundColor;

    /**
     * Read by the blink runnable to choose the next visibility, then flipped.
     */
    private boolean blinkVisible;

    /**
     * Pushes the service's position to the seek bar and time label, rescheduling itself each
     * second while playing.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int initialRotation;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none; it is reset to -1 the first time
     * the service and playlist are both ready, whether or not it played.
     */
    private int autoPlayTrack;

    /**
     * Track info dialog state; all of it goes into the instance state so the dialog comes back
     * with the same content and scroll after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; set by context action 6, read in onPrepareDialog, and
     * cleared when the info is shown or the loader is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled by cancelling the loader dialog or in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A source URI equal to this skips the metadata fetch in onPrepareDialog; it is saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastInvalidPage;

    /**
     * Sets defaults and builds the service connections, blink runnable and progress updater;
     * anything needing views or services is filled in later by onCreate and onStart.
     */
    public Audio239894() {
        playerMode = PlayerType.STREAM;

        toast = null;

        // Placeholder color until the theme colors are applied
        primaryColor = -536870913;
        secondaryColor = -536870913;

        serviceBound = false;
        serviceBinding = false;

        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        showShareAction = true;

        blinkVisible = false;

        // Built here, on the thread constructing the activity, so later posts land on that thread.
        handler = new Handler();

        // On connect it reconciles the activity's playlist with the one the service already holds,
        // then handles any pending auto-play.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast assumes the service returns a ServiceBinder; any other binder type
                // throws ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Runs before the playlist reconciliation, so the controls first reflect whatever
                // the service was already playing.
                refreshPlaybackUi();
                // A paused service blinks the time, as after a Paused broadcast.
                if (audioService != null && isPlayingPlaylist()
                        && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist srvPlaylist = audioService.getPlaylist();
                    if (srvPlaylist != null && srvPlaylist.size() != 0) {
                        // When both describe the same playlist, the service's instance is adopted,
                        // so the activity and adapter see the index and state the service changes.
                        if (playlist.isSamePlaylist(srvPlaylist)) {
                            // Adopt the playlist instance the service is already using
                            playlist = srvPlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(srvPlaylist);
                            }
                        }
                    }
                    else {
                        // A service with no playlist, or an empty one, is given this activity's
                        // playlist, starting from position 0 with resume turned off.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    // Plays the requested track only when the service is stopped, or paused on a
                    // different playlist; for example, a service paused on this same playlist
                    // keeps its track and the request is dropped.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        // Cleared whether or not it played, so a later reconnect does not replay
                        // it.
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
                // Icons are drawn from the stored modes, which hold even when no playlist is
                // loaded.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

        // Gives the activity direct access to the cache service for downloads, states and row
        // status.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // Points the service at the shared cache file before merging this activity's own
                // cache file into it.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Audio239894_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Clearing cacheBound lets the next onStart bind again.
                cacheBound = false;
                cacheRefreshTask = null;
            }
        };

        // Blinks the current time while playback is paused
        blinkTimer = new BlinkTimer(new Runnable() {
            // Each run shows or hides the current time according to blinkVisible, then flips it,
            // so successive ticks alternate VISIBLE and INVISIBLE.
            @Override
            public final void run() {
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

        // It stops rescheduling once playback is no longer playing, so refreshPlaybackUi must post
        // it again when playing resumes.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; SeekBar clamps the progress into its
                    // range, so the bar shows 0 and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar view; onStop nulls the seekBar field, and the
                        // check above then ends the chain on the next run.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };

        // Sentinels: -1 rotation until read, UNKNOWN codes for no pending permission action, and
        // -1 for no auto-play track.
        initialRotation = -1;
        pendingRequestCode = UNKNOWN_REQUEST_CODE;
        pendingTrackIndex = UNKNOWN_TRACK_INDEX;
        autoPlayTrack = -1;

        showingTrackInfo = false;
        lastInvalidPage = null;
    }

    @Override
    protected final boolean checkActivityState() {
        // Checks against the shared static state with the fixed value "none".
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Returns the resource array of activity class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        // Fixed type label, also used for the analytics category strings.
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239894_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Inflates the main layout; onCreate relies on it for every view lookup.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls setContentLayout, so the views below exist by the time they are
        // looked up.
        super.onCreate(savedInstanceState);

        // Receivers registered through this manager only get broadcasts sent through the same
        // manager inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239894_activity_title);

        // Replace the stub with the inflated controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            // Inflating puts music_controls in the stub's place; a null result leaves the stub
            // hidden.
            View child = stub.inflate();
            if (child == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The field is null on the first pass, so the button is found here; setPlayPauseVisible
        // uses the same lazy lookup later.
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

        // Each control is optional in the layout; a missing one simply gets no listener.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // relayout on each change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Becomes true when a track info dialog was open or its fetch was running before
        // recreation; it picks the playlist load's max age below.
        boolean restoredTrackInfo;
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastInvalidPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as showing track info.
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults match UNKNOWN_REQUEST_CODE and UNKNOWN_TRACK_INDEX.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        else {
            restoredTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of the track to start once the service and playlist are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        if (!Audio239894_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays; an expandable playlist is loaded or
            // expanded by the manager service instead of being built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239894_track_types, R
                    .array.Audio239894_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for the saved playlist with a maximum age of 86,400,000 ms (one day) on a
                // fresh start, or 0 when a track info dialog was showing or loading before
                // recreation.
                loadPlaylist(
                        !showingTrackInfo && !restoredTrackInfo
                                ? 86400000L
                                : 0L
                );
            } else {
                // A playlist that needs no expansion is built at once from the resource arrays
                // under a fixed id, with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio239894/playlist_351664_214224_239894";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Audio239894_track_files,
                        R.array.Audio239894_track_titles,
                        R.array.Audio239894_track_descriptions,
                        R.array.Audio239894_track_types
                );
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                // build() produces the playlist that updatePlaylistView hands to the adapter.
                playlist = resourceExpander.build();
                updatePlaylistView();
            }
        }
        else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239894_track_types, R
                        .array.Audio239894_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows refresh progress now, or once the menu exists.
            if (Audio239894_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The display can be null, in which case initialRotation stays -1.
        WindowManager wman = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wman.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 takes the toolbar theme's colors instead of a given text color.
        applyColors(-1);
    }

    /**
     * Sets primaryColor from textColor, or from the toolbar theme's active color when textColor is
     * -1 (also the int of opaque white), then derives secondaryColor and tints every control that
     * is present.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // Attribute 0 means the theme has no toolbar theme, so primaryColor keeps its previous
            // value, the constructor's placeholder on the first call.
            if (attr != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, attr));
            }
        }
        else {
            primaryColor = textColor;
        }

        // secondaryColor equals primaryColor unless the theme yields an inactive color.
        secondaryColor = primaryColor;
        int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, attr), primaryColor);
        }

        // Play, pause, prev, next and the time and title texts get the primary color; shuffle and
        // repeat start with the secondary color until updateModeIcons recolors them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        // -1 leaves the background untouched, though text colors are still applied.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            // The cast assumes the view with this id is a LinearLayout; when none is found only
            // the field changes.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyColors(textColor);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start, so a preference change is picked up without recreating the
        // activity.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while an earlier bind is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection is called back
            // later, not during this call.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and sets it to null,
        // so the next onStart registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's load, save, expand and error results for this playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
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
            // Holds bindService's return value, true when the bind request was accepted; the
            // connection callback sets it again once connected.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Every cache broadcast redraws the rows, which show each track's cache state.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Runs before the bind completes; onServiceConnected runs it again once the service is
        // connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists act on restart; the manager's status decides whether to expand
        // again, reload the saved file with a one-day maximum age, or do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio239894_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The return skips the SAVED check, which cannot match once the status is
                // EXPANDED.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

        // Stores the first fully visible row and the playlist's state on every pause, so
        // updatePlaylistView can scroll back to it.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes of the
        // same file do not overlap.
        if (playlistExpandable && !Audio239894_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when connected or still binding, and clears serviceBinding too, so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Dropping the cached views makes refreshPlaybackUi and setTrackTitle look them up again,
        // and stops the progress updater's next run.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress, since the manager's results are no longer received after
        // the receiver is unregistered.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels the running info fetch so its callback does not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Stops the blink before the base teardown.
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the item lets onCreate restore it, so an info fetch in progress counts as showing
        // info after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidPage);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog view exists; otherwise the key is not
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;
            if ((scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingRequestCode);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist with this id and the stored modes but no tracks yet, passes the
     * resource arrays to fill it from, and asks it to save afterwards; the result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239894_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239894/playlist_351664_214224_239894";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The playlist goes through the manager's static setter before startService, so it is in
        // place when the service handles the intent.
        Audio239894_PlaylistManager.setPlaylist(expander.build());
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239894_track_files);
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239894_track_titles);
        service.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239894_track_descriptions
        );
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239894_track_types);
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239894_playlist.json");
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        // Shows refresh progress now, or defers it until the menu item exists.
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
     * stored scroll row, then handles a pending auto-play or refresh.
     */
    private void updatePlaylistView() {
        if (playlistView == null) return;

        Context context = this;

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(context, this, this, playlist, R.layout.audio_list_row_audio239894);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the file private to this activity class, the same one
        // savePlaylistState writes listIndex to.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Uses the same rule as onServiceConnected: play only when the service is stopped, or
        // paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist srvPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(srvPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                Playlist srvPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(srvPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                // With neither auto-play nor refresh pending, there is nothing more to do.
                return;
            }
            refreshPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio239894_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239894");
    }

    /**
     * Points the playlist at the row, gives the service the playlist and sends a play intent with
     * the index through startService, so playback continues after this activity unbinds.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The adapter item is looked up by the same position, so adapter positions must match
        // playlist indices.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent request = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            request.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(request);
            // Clearing titleView makes refreshPlaybackUi replace the shown title with the new
            // now-playing text.
            titleView = null;

            // Without a bound service the same intent is used to bind; the refresh then happens in
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(request, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private SharedPreferences getAudioPrefs() {
        // A named preferences file, separate from getPreferences, which holds the shuffle and
        // repeat modes.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the mode name
     * with commit, which writes at once, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Prefs.REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it when turned on, then does the same for the
     * service's playlist unless it holds the same items as the local one just shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist srvPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (srvPlaylist != null) {
            srvPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !srvPlaylist.hasSameItems(playlist)) {
                    srvPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = shuffleMode.name();
                editor.putString(Prefs.PLAYLIST_MODE, modeName);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the stored mode, OFF when nothing is stored; valueOf throws IllegalArgumentException
     * on an unknown stored name and never returns null, so the fallbacks below run only without a
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(Prefs.REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String name = prefs.getString(Prefs.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION (no fully visible row, such as an empty list) is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState and the current index are written under the same file's keys
                        // alongside listIndex.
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
        // The share item shows as an action when showShareAction is set and is otherwise removed;
        // the refresh item stays only while needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts refresh progress that was asked for before this item existed.
            if (progressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu shuffleMenu = shuffleParent.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(selectedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu repeatMenu = repeatParent.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId;
                switch (repeatMode) {
                    // An unknown value falls into the OFF case.
                    default:
                    case OFF: selectedId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: selectedId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: selectedId = R.id.repeat_mode_all; break;
                }
                MenuItem repeatItem = repeatMenu.findItem(selectedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unconsumed items fall through to the base handler at the end.
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // Stores the scroll position before asking the manager for a fresh expansion.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio239894_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239894");
                Analytics.logEvent("Audio", "Refresh", null);

                consumed = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist; otherwise the base handler
                // gets them.
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );
                // The shuffle items change the mode yet leave consumed false, so the base handler
                // is still called for them.
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );
                consumed = false;
                break;

            case R.id.stop:
                // Sent only when a service is connected, but the item counts as handled either
                // way.
                if (audioService != null) {
                    Intent request = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(request);
                }
                consumed = true;
                break;

            case R.id.share:
                String sharedText = "";

                // Builds the text from the service's now-playing text, adding the item's source
                // after a space when it is a URL; without a service track it describes the
                // playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (sharedText.length() > 0) { sharedText += " "; }
                        sharedText += currentItem.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharedText = describeTrack(currentItem);
                }

                // Falls back to a title from NowPlayingFormatter when no text could be built.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            NowPlayingFormatter.getTitle(this, streamId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only with a connected service whose playlist counts as the same as this one; it
        // gates controls and receiver updates.
        return audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id is the action and its item id is the row position, which is how
     * onContextItemSelected decodes the choice.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu at all.
        if (playlist == null) { return; }
        if (!playlist.isValidIndex(position)) { return; }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, per hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Without a bound cache service, CacheItem.empty() stands for the row's cache record.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry row positions; -1 marks an item this screen did not add.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Ringtone actions first need permission to write system settings, then
                    // storage permission, before setAudioAs runs.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2: // Notification Sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3: // Alarm Sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4: // Share Link
            {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // describeTrack returns empty text for an item with no title and no
                            // source; the NowPlayingFormatter title is used then.
                            String sharedText = describeTrack(audioItem);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to,
                                        NowPlayingFormatter.getTitle(this, streamId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    sharedText
                            );
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Only the item is recorded here; preparing the loader dialog starts the fetch in
            // onPrepareDialog.
            case 6: { // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_TRACK_INFO_LOADER);
                    }
                }
                break;
            }

            case 11: // Play, Then Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). PendingIntents that differ only in extras would
                        // otherwise be treated as the same one and could carry an earlier track
                        // index. Both are immutable, as Android 12 and later require a
                        // mutability flag.
                        final int AUTOPLAY_REQUEST = RequestCodes.next();
                        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        // The PLAY intent carries the index, player type, playlist id, the
                        // manager's action prefix, the title when present, and a pending intent
                        // that loads the saved playlist file.
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        String prefix = Audio239894_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio239894_PlaylistManager.createLoadIntent(
                                this,
                                "Audio239894_playlist.json"
                        );
                        intent.putExtra(
                                "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        flags
                                )
                        );
                        PendingIntent pending =
                                PendingIntent.getService(
                                        this,
                                        AUTOPLAY_REQUEST,
                                        intent,
                                        flags
                                );
                        // The pending play intent goes to the cache service directly when bound,
                        // or inside a DOWNLOAD intent with AUTOPLAY set when not.
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.source, false, true, pending);
                            }
                            else {
                                Intent download = new Intent(
                                        "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                download.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                        pending
                                );
                                startService(download);
                            }
                            getEventName();
                            getString(R.string.Audio239894_activity_title);
                            // Logged as a play as soon as the download request is made.
                            Analytics.logEvent("Audio", "Play", "Audio239894");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;

            case 12: // Cache But Do Not Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download only, through the bound service or, without it, a DOWNLOAD intent
                    // with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.source);
                        }
                        else {
                            Intent download = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            case 13: // Cancel Download
                // Needs the bound cache service; no intent is sent when it is not bound.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.source);
                    }
                }
                break;

            // Groups 14 and 15 both start the row through playTrack and log a play.
            case 14: // Play
            {
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio239894_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239894");
                break;
            }

            case 15: // Cancel play
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio239894_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239894");
                break;

            case 16: // Pause Track
                // Acts only when the row is the service's current track on this playlist; any
                // other row is ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent request = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(request);
                }
                break;

            case 17: // Stop Track
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent request = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(request);
                }
                break;

            case 18: // Restart Track
            {
                // For the current track it seeks to 0 and resets the cached position; for other
                // rows only the cached position is reset; rows are redrawn when anything changed.
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getSource(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getSource(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: // Delete Track
                // Removes the cached file through the bound service or, without it, a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.source);
                        }
                        else {
                            Intent delete = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            delete.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            startService(delete);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base handler; every handled group returns true, even
                // when its checks let nothing happen.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending action first; with permission already granted it acts at once and clears
     * it, otherwise the outcome arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest
                    .permission.WRITE_EXTERNAL_STORAGE)) {
                // With a rationale due, the dialog explains first; OK requests the permission with
                // pendingRequestCode, while Cancel, back or any other button clears the pending
                // action.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio239894.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode
                                        );
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = UNKNOWN_REQUEST_CODE;
                                        pendingTrackIndex = UNKNOWN_TRACK_INDEX;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = UNKNOWN_REQUEST_CODE;
                                pendingTrackIndex = UNKNOWN_TRACK_INDEX;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest
                        .permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Maps action codes to setAudioAs types: 1 to 1, 2 to 2 and 3 to 4, so an alarm
            // request uses type 4, which getRingtoneTypeName names alarm_sound.
            switch (requestCode) {
                case 1:
                    setAudioAs(trackIndex, 1); break;
                case 2:
                    setAudioAs(trackIndex, 2); break;
                case 3:
                    setAudioAs(trackIndex, 4); break;
            }
            pendingRequestCode = UNKNOWN_REQUEST_CODE;
            pendingTrackIndex = UNKNOWN_TRACK_INDEX;
        }
    }

    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        // The same click listener serves both buttons; it tells them apart by the button id it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // The row comes from pendingTrackIndex, and action 3 maps to type 4 as in
        // requestStoragePermission; a denied or empty result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending action is cleared after every result, including codes handed to the base
        // class.
        pendingRequestCode = UNKNOWN_REQUEST_CODE;
        pendingTrackIndex = UNKNOWN_TRACK_INDEX;
    }

    /**
     * Opens the system screen for managing this package's write-settings access; the result comes
     * back in onActivityResult with OPERATION_ID_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.dalvitix.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, OPERATION_ID_WRITE_SETTINGS);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // -1 here is the same value as the UNKNOWN constants.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // From API 23 the runtime check is used; earlier versions always report true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Clears the fetch state, then posts the dialog work to the handler, so callers need not be on
     * the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
            infoTask = null;
            pendingItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_TRACK_INFO_LOADER);

                        String newLine = System.getProperty("line.separator");
                        // The comparison with StreamMetadata.empty() is by identity, so only that
                        // very instance counts as no metadata.
                        if (metadata != null && metadata != StreamMetadata.empty()) {
                            // With a song title the dialog title becomes item title, a blank line,
                            // then the song, for example "Station", blank line, "Song".
                            if (metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            // Five lines: online or offline from streamStatus (any non-zero value
                            // is online), current and unique listeners, peak, maximum and bitrate.
                            trackInfoShoutcast =
                                    getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                            getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Stream results have no tags, so artist, album and year are blanked and
                        // their sections hidden.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_ID_TRACK_INFO);
                        // The analytics label depends on whether the source matched
                        // lastInvalidPage.
                        if (isNewTrackPage(item.source)) {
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
    void applyTrackInfoLayout() {
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfo() {
        // Each section's heading, divider and text are shown only when its field is non-empty and
        // hidden with GONE otherwise; a missing title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView;
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                }
                else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) { header.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
            }
            else {
                if (header != null) { header.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) { header.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
            }
            else {
                if (header != null) { header.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) { header.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
            }
            else {
                if (header != null) { header.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) { header.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
            }
            else {
                if (header != null) { header.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) { header.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoDescription); textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
                            .scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text is laid out; ScrollView
                        // clamps scrollTo to its content, so scrolling earlier could stop short.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (header != null) { header.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }
        }
    }

    private boolean isNewTrackPage(String uri) {
        // A null URI never counts as new; while lastInvalidPage is null, every non-null URI does.
        return uri != null && !uri.equals(lastInvalidPage);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or by cancelling clears
                                // showingTrackInfo, so it is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_ID_TRACK_INFO_LOADER:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancels the fetch and removes the loader so the next showDialog
                                // builds a fresh one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_ID_TRACK_INFO_LOADER);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Preparing the info dialog refills its views; preparing the loader starts the fetch for
        // pendingItem.
        if (id == DIALOG_ID_TRACK_INFO) {
            refreshTrackInfo();
        }
        else if (id == DIALOG_ID_TRACK_INFO_LOADER) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their source matches lastInvalidPage,
                // in which case the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewTrackPage(item.source)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener callback = new TrackResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.source});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    MetadataCallback callback = new ShowTrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // Getting info from assets
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String uri = item.source;
                            String folder = playlist != null ? playlist.folder : null;
                            // A folder "audio" and source "a.mp3" give "audio/a.mp3"; a null or
                            // empty folder uses the source as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened still shows the info dialog, with
                            // what the item itself says.
                            ex.printStackTrace();

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Getting info from file
                        final FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.source});
                    }
                }
            }
            else {
                // With no item to fetch, the loader is removed and an error toast shown from the
                // handler.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: once allowed, the storage step continues with the
        // saved action and row; otherwise the pending action is dropped.
        if (requestCode == OPERATION_ID_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != UNKNOWN_REQUEST_CODE &&
                        pendingTrackIndex != UNKNOWN_TRACK_INDEX) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = UNKNOWN_REQUEST_CODE;
                pendingTrackIndex = UNKNOWN_TRACK_INDEX;
            }
        }

        // The base handler gets every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; otherwise any phone type except
        // NONE does.
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAudioAs(int position, int ringtoneType) {
        // External storage must be mounted; the track must be a valid, non-live playlist item, and
        // type 1 also needs telephony, before SetRingtoneService gets the item, folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1: return getString(R.string.ringtone);
            case 2: return getString(R.string.notification_sound);
            case 4: return getString(R.string.alarm_sound);
        }
        // Only types 1, 2 and 4 have names; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Formats a track for sharing. Title "Track 1", album "Album", no artist and year "2001" give
     * "Track 1 (Album, 2001)". A link URI is appended after a space, and a non-empty result is
     * wrapped in the listening_to text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Tags go in the order album, artist, year, each after a comma; an item with only
                // an artist "A" and title "T" gives "T (A)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                text = title;
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.source;
                }
            }
            else {
                // Without a title the source itself is used; it gets no tags and no second copy of
                // the URI.
                String uri = item.source;
                if (uri != null && uri.length() > 0) {
                    text = item.source;
                }
            }
        }

        // A null item, or one with no title or URI, returns an empty text.
        if (text.length() > 0) text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View v) {
        if (v == null) { return; }

        int id = v.getId();

        // Play gives the service this playlist and sends the current index, or 0 with no playlist;
        // nothing happens until a service is connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent request = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio239894.this,
                        audioService.getClass()
                );
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                request.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                request.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(request);

                getEventName();
                getString(R.string.Audio239894_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239894");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent request = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio239894.this,
                        audioService.getClass()
                );
                startService(request);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent request = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio239894.this,
                        audioService.getClass()
                );
                startService(request);
            }
        }
        else if (id == R.id.prev) {
            // With the service on this playlist, it moves to the previous track; otherwise only
            // the local cursor moves and rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent request = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audio239894.this,
                        audioService.getClass()
                );
                startService(request);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Mirrors prev, moving forward with a MANUAL reason when the service is not on this
            // playlist.
            if (isPlayingPlaylist()) {
                Intent request = new Intent(
                        audioService.getNextAction(),
                        null,
                        Audio239894.this,
                        audioService.getClass()
                );
                startService(request);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;

                default:
                    break;
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's per-track records with what is on disk and with the service's
     * current playback, and returns whether any row's state changed; activity must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239894 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // When caching is not enabled, saved records are treated as files that are no
                // longer available.
                boolean online = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this playlist, AudioItem.empty() stands in as the service's item, so no
                    // row counts as current.
                    AudioItem srvItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) { continue; }

                        String uri = playlistItem.source;
                        boolean currentItem = playlistItem.isSameItem(srvItem);
                        if (activity.cacheService.isLoaded(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            // A saved record whose file is gone, or cache disabled, becomes
                            // unsaved; a DOWNLOADED record becomes saved when its file exists, or
                            // READY when it does not.
                            if (item.saved) {
                                if (!(online && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (online && activity.isCachedFileAvailable(uri)) {
                                    activity.cacheService.setSaved(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                }

                                playlistChanged = true;
                            }

                            // item was fetched before the setStatus calls above, so its state is
                            // still the one read at the start of this row.
                            CacheItem.CacheState state = item.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.cacheService.download(playlistItem.source);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !currentItem)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The service's current row is marked STREAMING or PLAYING while playing,
                        // PAUSED while paused, and left alone otherwise.
                        if (isCurrentPlaylist && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            playlistChanged = true;
                        }
                    }
                }
                else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) { continue; }

                        String uri = playlistItem.source;
                        if (activity.cacheService.isLoaded(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.saved) {
                                if (online && activity.isCachedFileAvailable(uri)) {
                                    continue;
                                }
                                activity.cacheService.setSaved(uri, false);
                            }
                            else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (online && activity.isCachedFileAvailable(uri)) {
                                    activity.cacheService.setSaved(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            }

            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        // Clears any deferred request too, so a later menu creation does not start progress again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call; without it nothing changes. It is enabled only
     * while the service plays this playlist, and the disabled state resets times, title and
     * blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A real title already on screen is kept; otherwise the service's now-playing
                    // text is shown.
                    if (titleView != null &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Keep the title that is already shown
                    }
                    else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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

                    // Starts the one-second progress updates, which run only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh; only user drags seek, and only when
                // the service is on this playlist.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) { }

                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser
                            ) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) { }
                        }
                );

                // The play/pause pair follows the service's playing state.
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are dropped unless the service plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState; null or an unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // Preparing shows the pause button, resets the time to 0:00 and stops
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // A stopped service clears a real title to empty text but leaves no_track
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;

                    // Paused shows play and blinks the current time until the next state.
                    case Paused:
                        setPlayPauseVisible(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; with the service stopped and a real title showing,
                // the new text is replaced by an empty string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reflected through state broadcasts
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                // Error messages are shown in the title line.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge; the answer comes back
     * as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.action.LOAD",
                null,
                this,
                Audio239894_PlaylistManager.class
        );
        intent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239894_playlist.json"
        );
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.action.SAVE",
                null,
                this,
                Audio239894_PlaylistManager.class
        );
        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239894_playlist.json"
        );
        // Set through the static setter before startService so the manager has the playlist when
        // the save runs.
        Audio239894_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Pause shows only while the service plays this playlist; otherwise play shows, so exactly
        // one of the two buttons is visible when both exist.
        isPlaying = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        Drawable shuffle;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL resets the drawable and dims it; SHUFFLE only recolors it with the
            // primary color.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(shuffle);
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        Drawable repeat;

        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
            // repeat drawable, dimmed for OFF.
            switch (repeatMode) {
                default:
                case OFF:
                    repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    image.setImageDrawable(repeat);
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    image.setImageDrawable(repeat);
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    image.setImageDrawable(repeat);
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        // Both icons come from the stored modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg == null || msg.length() <= 0) { return; }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void setTotalTime(String total) {
        // The view is looked up only on first use and then cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no title view is found.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startTitleBlink() {
        // Needs currentTimeView already looked up, which setCurrentTime does; otherwise the blink
        // does not start.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            // Leaves the time visible whatever phase the blink stopped in.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * position when the service already plays the same tracks.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                // Runs before the comparisons below.
                Playlist.validate();
                // When the service's playlist is identical to the current one, the index is left
                // alone and only the player state is copied.
                if (!srvPlaylist.isIdenticalTo(playlist)) {
                    // A different playlist in the service makes this return without handing
                    // anything over.
                    if (!srvPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = srvPlaylist.getCurrentIndex();
                    // The service's current item is found in the new playlist by item and then by
                    // source; for example, an item whose source sits at index 4 of the new list
                    // makes 4 current.
                    if (index == -1 || !AudioItem.areSame(srvPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfSource(item.source);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so rows show it playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no playlist, which then simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's playlist with the stored modes; LOADED
            // also saves it back, NOT_LOADED starts an expansion, and EXPANDED or an expansion
            // error stops the refresh progress.
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced below.
                boolean handlePendingChanges = false;
                if (audioService != null) {
                    Playlist srvPlaylist = audioService.getPlaylist();
                    handlePendingChanges =  srvPlaylist == null ||
                                                    srvPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239894_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    if (handlePendingChanges) {
                        // Reached only with a connected service, since the flag is true only then.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handlePendingChanges = false;
                if (audioService != null) {
                    Playlist srvPlaylist = audioService.getPlaylist();
                    handlePendingChanges =  srvPlaylist == null ||
                                                    srvPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239894_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    updatePlaylistView();
                    updateModeIcons();

                    if (handlePendingChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239894.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field.
                String statusText = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The extra must name a PlaylistStatus; an unknown name throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshing();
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
            // Both results are received and ignored.
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            }
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported to the user
            }
        }
    }

    /**
     * Empty, so AndromoActivity's version is not called.
     */
    @Override protected void onUserLeaveHint() { }

    private static final class DialogId {
        /**
         * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
         */
        public static final int TRACK_INFO = 2;
        public static final int TRACK_INFO_LOADER = 3;
    }

    private static final int DIALOG_ID_TRACK_INFO = DialogId.TRACK_INFO;
    private static final int DIALOG_ID_TRACK_INFO_LOADER = DialogId.TRACK_INFO_LOADER;

    private static final class Prefs {
        /**
         * Keys in the getAudioPrefs file for the shuffle and repeat modes.
         */
        public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
        public static final String REPEAT_MODE = "REPEAT_MODE";
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int OPERATION_ID_WRITE_SETTINGS = 0x00000032;
    /**
     * -1 marks no pending permission action or row.
     */
    private static final int UNKNOWN_REQUEST_CODE = -1;
    private static final int UNKNOWN_TRACK_INDEX = -1;

    /**
     * Used when an asset cannot be opened; the info dialog then shows the item's own title and
     * description.
     */
    final class TrackInfoFallbackRunnable
        implements Runnable
    {
        final Audio239894 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio239894 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.owner.removeDialog(DIALOG_ID_TRACK_INFO_LOADER);
            // Clears the fields first and refreshes the dialog views if the info is showing, then
            // fills the title and description from the item.
            this.owner.clearTrackInfo();
            this.owner.refreshTrackInfo();
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            // Copies the empty artist, album and year onto the pending item, so later share text
            // for it carries no tags.
            this.owner.applyTrackInfoLayout();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DIALOG_ID_TRACK_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Used when the loader is prepared with no item; it removes the loader and reports that no
     * info is available.
     */
    final class TrackInfoErrorRunnable
        implements Runnable
    {
        final Audio239894 owner;

        TrackInfoErrorRunnable(Audio239894 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            this.owner.removeDialog(DIALOG_ID_TRACK_INFO_LOADER);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
