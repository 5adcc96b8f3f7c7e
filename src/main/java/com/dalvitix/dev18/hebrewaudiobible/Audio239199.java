/*
 * Plays a fixed list of audio tracks through a bound AudioService and shows them in a
 * RecyclerView, with transport buttons, a seek bar and time labels. The playlist is either built
 * at once from string-array resources or, when it is expandable, loaded or expanded by
 * Audio239199_PlaylistManager, whose broadcasts install the result and hand it to the service.
 * onStart binds both services and registers the local broadcast receivers, and onStop undoes each
 * of these, so the views react to service broadcasts only while the screen is visible. A long
 * press on a row offers info, sharing, caching and setting the track as a system sound. The sound
 * choice runs a chain of settings and storage permission steps, and info runs a metadata task
 * behind progress dialog 3 before info dialog 2 appears. Shuffle and repeat modes are stored in
 * shared preferences and copied into both the local playlist and the service's playlist.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener of every transport button and the adapter's item-click and
 * context-menu listener. State lives in two places: fields saved to the Bundle survive rotation,
 * while the playing state survives through the services, which this screen rebinds on each start.
 */
public class Audio239199 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Its adapter is created once by updateAdapter and afterwards only given new playlists.
     * playTrack and several handlers cast it to PlaylistAdapter or call notifyDataSetChanged on it
     * to redraw the row states.
     */
    protected RecyclerView playlistView;

    protected LinearLayoutManager playlistLayoutManager;

    private boolean retainingInstance;

    /**
     * Passed to NowPlayingFormatter.getTitle when a share text would otherwise be empty.
     * onContextItemSelected declares a local of the same name, so it reads this field as
     * this.selectedIndex.
     */
    int selectedIndex = -1;

    /**
     * A task that is still running is cancelled and dropped in onStop.
     */
    private Audio239199.CacheSyncTask cacheSyncTask;

    /**
     * Holds the refresh item only when needRefreshAction kept it in the menu. While it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead of expanding the
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable. It decides in onCreateOptionsMenu whether the refresh
     * item stays, and it is saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation that was requested before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved with the instance state so a rotation during
     * expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Computed by Playlist.isExpandable over the track types and files. It selects between a
     * playlist loaded by the manager and one built directly, and it gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;


    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * checks compare it with the no_track string before they overwrite the title, and it is
     * restored from the Bundle.
     */
    private String statusText;

    /**
     * True while info dialog 2 is up; the dialog's OK and cancel handlers reset it. When it is
     * restored as true, onCreate loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader infoLoader;
    /**
     * Null until cacheServiceConnection connects. Every caller checks it and, where a fallback
     * exists, sends an intent to AudioCacheService with startService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so it is true once the bind is accepted,
     * before the connection arrives.
     */
    private boolean cacheServiceBound;
    /**
     * The track whose info is being fetched. It is set before showDialog(3), read in
     * onPrepareDialog and cleared when the lookup ends or is cancelled. It is parcelled into the
     * Bundle so that a lookup cut short by rotation starts again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when progress dialog 3 is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Uri of the last live stream whose status page was missing or not a Shoutcast one, written by
     * TrackInfoLoadListener.onError. It is volatile so that the written value is seen by whichever
     * thread reads it next. It is also saved under the key LastBad7Html.
     */
    volatile String lastBadPageHtml;

    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState, set
     * back after the description is filled and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;

    /**
     * These six strings are the info dialog's content. refreshTrackInfoViews hides the heading,
     * divider and text of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once for dialog 2 in onCreateDialog. Until then refreshTrackInfoViews does nothing.
     */
    private View trackInfoView;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * one only when the field is null, and onStop unregisters it and sets it to null, so a second
     * onStart never registers twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The list this screen shows. When the service already holds the same list, it is replaced by
     * the service's own instance so both sides share one current index.
     */
    private Playlist playlist;

    /**
     * Pending system-sound request kept across the rationale dialog, the runtime permission prompt
     * and the write-settings screen: 1 ringtone, 2 notification, 3 alarm. The companion field
     * holds the track index, and -1 in either means nothing is pending. Both are saved to the
     * Bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * primaryColor is the toolbar color painted behind the music controls. primaryColorValue tints
     * the active controls, and secondaryColor tints the inactive shuffle and repeat icons. Both
     * tints start as 0xDFFFFFFF until applyColors runs.
     */
    private int primaryColor;
    private int primaryColorValue = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either flag is set, so a bind whose connection has not arrived
     * yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These three flags gate both the context-menu entries for system sounds and the handlers of
     * groups 1 to 3.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    /**
     * shareAllowed gates the context-menu share entry (group 4), and showShareAction decides
     * whether the toolbar share item stays in the menu.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Null until serviceConnection connects and again after onDestroy, so every use is guarded by
     * a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * These views are looked up lazily by their setters. seekBar is looked up again in
     * updateServiceState and set to null in onStop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Set to null by playTrack and onStop. updateServiceState treats a null view as a reason to
     * rewrite the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blink: while it is true, the next tick shows the label again.
     */
    private boolean timeBlinkOn = false;
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily by setCurrentTime and may not exist yet. Each tick flips
            // the phase: with timeBlinkOn false the label is hidden and the flag becomes true, so
            // the next tick shows it.
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * All four receivers are registered through this manager, so only broadcasts sent inside this
     * process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it. The
     * activity is constructed on the main thread, so track-info work posted here runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * On connect the steps run in this order: take the service, refresh the controls, restart the
     * blink if the service is paused on this list, reconcile the two playlists, then start any
     * pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Called before the playlists are reconciled, so the controls already reflect whatever
            // the service is doing.
            updateServiceState();
            if (audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }


            // An empty service takes this screen's list. When the service already holds the same
            // list, the screen adopts the service's instance and points the adapter at it, so the
            // current index and state come from the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    // Clears the service's start offset and resume flag, so the next play request
                    // does not carry an older position.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)
                            playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The AutoPlayTrack extra plays only when the service is stopped, or paused on
                // another list. A track playing or paused on this list is not restarted. For
                // example, launched with 3 while the service is paused on this same list, nothing
                // plays and autoPlayTrack still becomes -1. A service that was empty above already
                // holds this list at this point.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Brings the shuffle and repeat icons in line with the stored modes, now that the
            // service exists.
            updateShuffleButton(getPlaylistMode());
            updateRepeatButton(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, points the cache service at its shared file and passes this screen's cache file
     * name, FILE_CACHE_PATH, to mergeAndDeleteCache. This runs on every connection, not only the
     * first.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(FILE_CACHE_PATH);


        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            infoLoader = null;

        }
    };
    /**
     * When true, track 0 is played once the service connects or updateAdapter runs with a service.
     * onCreate clears it.
     */
    private boolean playFirstOnConnect;
    private int displayRotation = -1;
    /**
     * Static, so both fields are shared by every instance of this activity. activityState is what
     * checkActivityState consults.
     */
    private static boolean firstRun = true;
    private static ActivityState activityState = new ActivityState();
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
     * Moves the seek bar and current-time label once a second. It schedules itself again only
     * while isPlaying is true, so the chain ends by itself after a pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared static ActivityState, with "none" as the second argument.
     */
    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    /**
     * The class names come from a string-array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239199_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cache file name handed to the cache service each time it connects.
     */
    private static final String FILE_CACHE_PATH = "Audio239199_cache.dat";

    /**
     * Inflates the controls, wires listeners and the list, restores saved state, reads the
     * auto-play extra, then builds or requests the playlist before ads, rotation and colors are
     * set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        setActivityTitle(R.string.Audio239199_activity_title);

        boolean restoringTrackInfo = false;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With an inflated id of View.NO_ID, the inflated root keeps the id declared in
            // R.layout.music_controls instead of taking the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayButtons toggles them on every
        // state change. Every button uses this activity as its listener, and onClick dispatches by
        // view id.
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

        ImageButton shuffleButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView)
                findViewById(R.id.recycler);
        // Row changes never alter the list's own size, so the RecyclerView can skip remeasuring
        // itself when items change.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(context);
        playlistView.setLayoutManager(playlistLayoutManager);

        // restoringTrackInfo becomes true if dialog 2 was up or a lookup was pending. With either
        // set, the playlist below is loaded with a maximum age of 0 instead of a day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");

            // Restoring the pending item lets onPrepareDialog for dialog 3 start the lookup again
            // when the managed dialog is shown after recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once, before the service connects and may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The permission request state is restored with -1 as the default, which means nothing
            // is pending.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // When the manager is not already loading, an expandable list is requested from the
        // manager, while a non-expandable one is built from the four string arrays and shown at
        // once. When the manager is loading, its broadcast will deliver the list later.
        if (!Audio239199_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable
                    (this, R.array.Audio239199_track_types, R.array.Audio239199_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product fits in an int before
                // it is widened to long.
                long dayMillis = 24 * 60 * 60 * 1000;
                // The age goes to the manager as MAX_AGE_MILLISECS. It is 0 when the info dialog
                // is showing or being restored, and one day otherwise.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? dayMillis : 0);
            } else {
                final Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);

                // expandPlaylist uses the same id, so both routes build a playlist under one
                // identity.
                playlistBuilder.id = "Audio239199/playlist_351664_214224_239199";
                Playlist.PlaylistExpander trackBuilder =
                        playlistBuilder.addTracks(context,
                                R.array.Audio239199_track_files,
                                R.array.Audio239199_track_titles,
                                R.array.Audio239199_track_descriptions,
                                R.array.Audio239199_track_types);
                // The modes come from the stored preferences, so a directly built list starts with
                // the user's shuffle and repeat choice. ownerClass records this activity's class
                // name.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();

                updateAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation the Bundle
            // already supplied them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239199_track_types,
                        R.array.Audio239199_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio239199_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF tells applyColors to take the primary color from the toolbar theme.
        applyColors(0xFFFFFFFF);
    }

   
    /**
     * statusColor 0xFFFFFFFF means the primary color comes from the toolbar theme; any other value
     * is used as the primary color directly. The secondary color is the theme's inactive color for
     * that primary, or the primary itself when no toolbar theme is set. For example, with theme id
     * 0 and 0xFF112233, both colors become 0xFF112233. With the default value and theme id 0, the
     * primary color keeps its previous value.
     */
    private void applyColors(int statusColor) {

        if (statusColor == 0xFFFFFFFF) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColorValue = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeId));
            }
        } else {
            primaryColorValue = statusColor;
        }

        secondaryColor = primaryColorValue;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId!= 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getToolbarColors(this, toolbarThemeId), primaryColorValue);
        }

        // The primary color tints play, pause, previous, next and the three texts; the secondary
        // color tints shuffle and repeat. updateShuffleButton and updateRepeatButton later retint
        // those two by mode.
        ImageView playBtn = (ImageView) findViewById(R.id.play);

        if (playBtn != null) {
            playBtn.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView ts = (TextView) findViewById(R.id.track_title);
        if (ts != null) {
            ts.setTextColor(primaryColorValue);
        }

        TextView tc = (TextView) findViewById(R.id.time_current);
        if (tc != null) {
            tc.setTextColor(primaryColorValue);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tt = (TextView) findViewById(R.id.time_total);
        if (tt != null) {
            tt.setTextColor(primaryColorValue);
        }
    }

    /**
     * A toolbarColor of 0xFFFFFFFF leaves the controls' background untouched; any other value
     * paints it. The tint pass runs in both cases.
     */
    @Override
    protected final void applyColors(int toolbarColor, int statusColor)
    {
        if (toolbarColor != 0xFFFFFFFF) {
            primaryColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(primaryColor);
            }
        }
        applyColors(statusColor);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service, registers the three receivers, starts and binds the cache service
     * with its receiver, and finally refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made on another screen applies on return.
        sourceType = PodcastPreferences.getPlayerType(this);

        // bindRequested may already be set by playTrack, so this guard prevents a second bind.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent =
                    new Intent(
                            "com.example.dev18.hebrewaudiobible.audio.action.START",
                            null, this, AudioService.class);
            startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter stateFilter =
                    new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            // An intent matches when all of its categories are in the filter, and one with no
            // categories matches anyway. Adding DEFAULT lets broadcasts that carry that category
            // through as well.
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {


                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.ERROR");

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
            // bindService returns false when the service cannot be bound, and the flag stays false
            // so the next onStart tries again.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Runs even before the connection arrives. With audioService still null, the controls show
        // the idle state until onServiceConnected refreshes them.
        updateServiceState();
    }

    /**
     * Only for an expandable list: ads are refreshed, then the manager's status decides. EXPANDED
     * fetches a fresh expansion, SAVED reloads the file if it is at most a day old, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                    Audio239199_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long dayMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(dayMillis);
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
     * Saves the list position and playlist state on every pause, so a process killed while in the
     * background still reopens at the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Reloads the content ad into its layout after the base class refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saves the list, cancels the cache sync, unbinds both services and unregisters all four
     * receivers. Each step is guarded by its own flag or field, so it runs only when the matching
     * start step happened.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is busy, so it does not overlap a load or
        // expansion still running.
        if (playlistExpandable && !Audio239199_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Either flag triggers the unbind, which also covers a bind that has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;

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


        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred spinner is not replayed after the
        // screen comes back.
        stopRefreshAnimation();
    }

    /**
     * Cancels any lookup, drops the service reference and stops the blink before the base class
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads. The scroll offset is read from the
     * dialog's scroll view only while the dialog is showing, and the pending item is stored only
     * when it is non-null.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadPageHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingRequestCode);
        savedInstanceState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores a playlist template with the shared id and the current modes in the manager, then
     * sends EXPAND with the four array ids, the file name and a save-after flag. The manager's
     * PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist() {

        Intent serviceIntent =
                new Intent(
                        "com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio239199_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio239199/playlist_351664_214224_239199";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        // The template is stored in the manager before the intent is sent.
        Audio239199_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239199_track_files);
        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239199_track_titles);
        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239199_track_descriptions);
        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239199_track_types);

        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap the playlist. It then scrolls to the saved row and runs the same auto-play rules
     * as onServiceConnected.
     */
    private void updateAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
           playlistView.setAdapter(new PlaylistAdapter(this,
                   this,
                   this, playlist, R.layout.audio_list_row_audio239199));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)

                    playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file and holds the list position, separate
        // from the file used by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(currentIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;

                // newPlaylist is true when the two lists match, and playing is true when the
                // service is stopped. Playback starts if the service is stopped, or paused on a
                // different list. For example, with the service paused on this list, AutoPlayTrack
                // 2 is dropped without playing.
                boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = audioService.isStopped();
                if (playing || (audioService.isPaused() && !newPlaylist)) {

                    playTrack(trackIndex);
                }
                // The request is used up whether or not it played.
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                int trackIndex = 0;
                boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = audioService.isStopped();
                if (playing || (audioService.isPaused() && !newPlaylist)) {

                    playTrack(trackIndex);
                }
            } else {

                // With nothing pending, the method returns here and playFirstOnConnect is left as
                // it is.
                return;
            }
            playFirstOnConnect = false;
        }


    }

    /**
     * The manager loads and saves this file, and the download-and-play load intent names it too.
     */
    private static final String PLAYLIST_FILENAME = "Audio239199_playlist.json";

    /**
     * -1 means no auto-play is pending. A value is taken from the launching intent and used up
     * once a service and playlist exist.
     */
    private int autoPlayTrack = -1;

    /**
     * Negative positions, such as -1 for a row that is not bound, are ignored before playback and
     * logging.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio239199_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239199");
    }

    /**
     * Moves the local current index, then asks the service to play that row through startService
     * so playback goes on after unbinding. Without a connected service only the index moves.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)
                playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter; only a non-null item reaches the service.
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null, this, audioService.getClass());

                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the view makes updateServiceState write the new track's title.
                trackTitleView = null;
                // With a service object but no live binding, the play intent is also used to bind
                // again.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    /**
     * A named preferences file shared by any code that opens the same name. It holds the shuffle
     * and repeat modes, apart from the per-activity file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Both keys store an enum constant's name, which the getters read back with valueOf.
     */
    private static final String PREF_REPEAT = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Applies the mode to the service, the local list, the icon and the stored preference; commit
     * writes it synchronously. A null or empty message shows no toast, which is how the menu
     * handlers call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles the local list, then the service's list only when hasSameItems says it differs from
     * the local one or the local list is null. When the service's list matches, it is not shuffled
     * a second time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The default is OFF's name, so valueOf receives a valid name on first use. valueOf either
     * returns a constant or throws on a name it does not know, so the fallback chain below runs
     * only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible. It also stores the
     * player state name and current track when a playlist exists. ListView.INVALID_POSITION equals
     * RecyclerView.NO_POSITION, both -1. For example, with rows 5 to 9 fully visible, listIndex
     * becomes 5 and updateAdapter later scrolls back to it.
     */
    private void savePlaylistState() {
        if (playlistLayoutManager != null) {
            int currentIndex =
                playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == ListView.INVALID_POSITION) {

                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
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
     * The share item is kept as an always-shown action with its icon, or removed. The refresh item
     * is kept only for an expandable list, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Runs each time the menu is about to show, so the checked shuffle and repeat entries always
     * match the stored modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int selectedShuffleMode;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedShuffleMode = R.id.shuffle_mode_off;
                } else {
                    selectedShuffleMode = R.id.shuffle_mode_on;
                }
                MenuItem modeMenu = shuffleSubMenu.findItem(selectedShuffleMode);

                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int selectedRepeatMode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenu = repeatSubMenu.findItem(selectedRepeatMode);

                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and runs a new expansion. The shuffle entries leave handled
     * false, so the base class also sees them. The repeat entries count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio239199_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239199");

                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a track in the service, the text is listening_to around the now-playing
                // text unless that equals no_track, then a url item's source is appended after a
                // space. For example, text "T" and a url item with source U give listening_to("T")
                // followed by " U".
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                                !nowPlayingText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                        AudioItem streamingItem = audioService.getCurrentItem();
                        if (streamingItem != null && streamingItem.isUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += streamingItem.source;
                        }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    shareText = describeTrack(track);
                }

                // Last fallback when nothing above produced text.
                if (shareText.length() == 0) {

                    shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex));
                }

                // The plain-text send intent is started directly with startActivity.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;

                break;
            }
            case R.id.goto_current_track: {

                // Always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();


                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service's playlist is the same list as this screen's, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each entry's item id is the track index and its group id is the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * header uses the track title, or a generic title when the item is null, and the info entry
     * appears only for a non-null item.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int selectedIndex) {
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem track;

            track = playlist.getItem(selectedIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on a device with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19).
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(track.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(19, selectedIndex, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, selectedIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, selectedIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index, and -1 goes to the base class.
        final int selectedIndex = menuItem.getItemId();
        if (selectedIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();

        switch (group) {
            // Only records the track and shows progress dialog 3; onPrepareDialog starts the
            // lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download and play. The service's play intent carries the track index, playlist id,
            // manager action prefix and title, plus a PendingIntent for the manager's load intent.
            // It is wrapped in a PendingIntent, so the service can start playback once the
            // download ends.
            case 11: {
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(selectedIndex);
                    if (selectedTrack != null) {
                        boolean availableForDownload = selectedTrack.isDownloadable();
                        if (availableForDownload) {
                            if (!selectedTrack.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next(). Without FLAG_UPDATE_CURRENT the system would
                                // otherwise hand back an earlier PendingIntent with an equal
                                // intent, carrying that one's old extras. Both are immutable, as
                                // Android 12 and later require a mutability flag.
                                final int REQUEST_KEY = RequestCodes.next();
                                // FLAG_IMMUTABLE exists from API 23, so earlier releases get no
                                // flags.
                                final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                                final Playlist oldPlaylist = playlist;
                                final String oldTitle = selectedTrack.title;
                                final Intent intent = new Intent(
                                        "com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", selectedIndex);
                                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                                if (oldPlaylist != null) {
                                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", oldPlaylist.id);
                                }
                                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239199_PlaylistManager.getActionPrefix());
                                if (oldTitle != null && !oldTitle.isEmpty()) {
                                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", oldTitle);
                                }

                                final Intent loadIntent =
                                        Audio239199_PlaylistManager.createLoadIntent(
                                                this,
                                                PLAYLIST_FILENAME);
                                // The load PendingIntent takes its own fresh request code, apart
                                // from REQUEST_KEY, so the two never collide.
                                PendingIntent loadPendingIntent =
                                        PendingIntent.getService(this,
                                                RequestCodes.next(), loadIntent,
                                                flags);
                                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                final PendingIntent pendingIntent =
                                        PendingIntent.getService(
                                                this, REQUEST_KEY,
                                                intent, flags);
                                if (pendingIntent != null) {
                                    final String trackId = selectedTrack.source;
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload
                                                (trackId, false, true, pendingIntent);
                                    } else {
                                        // Without a bound cache service, a DOWNLOAD intent with
                                        // AUTOPLAY true and the PendingIntent does the same work.
                                        final Intent downloadIntent =
                                                new Intent(
                                                        "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", trackId);
                                        downloadIntent.putExtra
                                                ("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra
                                                ("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEvent();
                                    getString(R.string.Audio239199_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio239199");
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                break;
            }
            // Download only: the bound service downloads directly, or a DOWNLOAD intent goes out
            // with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(selectedIndex);
                    if (selectedTrack != null) {
                        boolean availableForDownload = selectedTrack.isDownloadable();
                        if (availableForDownload) {
                            if (!selectedTrack.type.isLiveStream()) {
                                final String urlString = selectedTrack.source;
                                if (audioCacheService != null) {
                                    audioCacheService.download(urlString);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent(
                                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", urlString);
                                    downloadIntent.putExtra
                                            ("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);

                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }

                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedTrack = playlist.getItem(selectedIndex);
                    if (selectedTrack != null) {
                        audioCacheService.cancelDownload(selectedTrack.source);
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the chosen track and log the play.
            case 14: {
                playTrack(selectedIndex);
                getAnalyticsEvent();
                getString(R.string.Audio239199_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239199");
                break;
            }

            case 15: {
                playTrack(selectedIndex);
                getAnalyticsEvent();
                getString(R.string.Audio239199_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239199");
                break;
            }

            // Pauses only when the service holds this list and the chosen row is its current
            // track.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);

                    }
                }
                break;
            }

            // Stops under the same conditions as pause.
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {

                        audioService.startPosition = 0;

                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass());

                        startService(intent);

                    }
                }
                break;
            }

            // Restarts the chosen track. If it is current on the service's list, the service seeks
            // to 0 and the cache's saved position is reset. Otherwise only the saved position is
            // reset. The rows are redrawn only when something changed.
            case 18: {
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {

                            audioService.startPosition = 0;

                            audioService.setResumePlayback(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition
                                        (playlist.getSource
                                                (selectedIndex),
                                                0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition
                                        (playlist.getSource
                                                (selectedIndex),
                                                0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter =
                                    playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

            // Deletes the cached file through the bound service, or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(selectedIndex);
                    if (selectedTrack != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(selectedTrack.source);
                        } else {
                            final Intent deleteIntent =
                                    new Intent(
                                            "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selectedTrack.source);

                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }
            // Groups 1 to 3 share one path. With write-settings access the storage step runs at
            // once; otherwise the settings screen comes first, and onActivityResult resumes at
            // setSoundWithPermission, which may ask for storage before setAsSound runs.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;
            }
            // Shares one row. An empty description falls back to the formatter's title, and a
            // missing playlist or item shows an error toast instead.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selectedIndex);
                        if (track != null) {
                            String shareText = describeTrack(track);

                            if (shareText.length() == 0) {

                                // this.selectedIndex names the field, because the local
                                // selectedIndex holds the row index.
                                shareText =
                                        getString(R.string.listening_to,
                                                NowPlayingFormatter.getTitle(this, this.selectedIndex));
                            }

                             intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText
                                    (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its guards did nothing.
        return true;
    }

    /**
     * Records the pending request first, so every later step can read it. Without storage
     * permission it shows a rationale dialog or asks the system directly, using requestCode 1 to 3
     * as the permission request code. With the permission it applies the sound and clears the
     * pending state.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the pending field, which holds the requestCode
                                        // recorded at entry.
                                        ActivityCompat.requestPermissions(Audio239199.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    // The negative button shares this listener, so any button
                                    // other than OK drops the pending request.
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm sound.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * The same click listener handles OK and Cancel, and callers switch on which. Back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. The track comes from pendingTrackIndex
     * because the system result carries no index. An empty grantResults, as in an interrupted
     * request, counts as a denial. The pending state is cleared for every code, after the base
     * class handles unknown ones.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * OK opens the system write-settings screen for this package with request code 50. That screen
     * returns no grant result, so onActivityResult checks the access again.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 write-settings access is granted at install time, and Settings.System.canWrite
     * exists only from 23.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }


    /**
     * Called from the fetch listener or directly with empty metadata. The UI work is posted to the
     * handler so that it runs on the main thread. The task and pending item are cleared at once,
     * because the lookup is over either way.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metaInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    // The empty metadata is recognised by reference, so only the object that
                    // StreamMetadata.empty() returns counts as none.
                    if (metaInfo != null && metaInfo != StreamMetadata.empty()) {
                        final String newLine = System.getProperty("line.separator");

                        // A song title goes after two line breaks: item title "T" and song "S"
                        // give T, an empty line, then S.
                        if (metaInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metaInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String listeners = getString(R.string.metadata_current_listeners, metaInfo.currentListeners, metaInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metaInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metaInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metaInfo.bitrate);
                        // A streamStatus of 0 reads offline, and any other value reads online. The
                        // five lines are status, current and unique listeners, peak, maximum and
                        // bitrate.
                        String liveStatus = getString((metaInfo.streamStatus == 0) ?
                                R.string.metadata_status_offline:R.string.metadata_status_online);

                        trackInfoShoutcast = liveStatus + newLine +
                                listeners + newLine +
                                peakListeners + newLine +
                                maxListeners + newLine +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the source equals the last bad
                    // status-page uri.
                    if (isNewTrackInfo(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri or the stored bad uri. While lastBadPageHtml is null, every non-null
     * uri counts as new.
     */
    private boolean isNewTrackInfo(String trackPageUrl) {
        return trackPageUrl != null && !trackPageUrl.equals(lastBadPageHtml);
    }

    /**
     * Blanks the track-info fields before a lookup's result fills them.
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
     * Ends the lookup and keeps the tags it found with its item, where the share text reads them.
     */
    void applyTrackInfo() {
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        // Does nothing until dialog 2 has been created and while it is not marked as showing.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows its heading, divider and text together, or hides all
            // three with GONE, so no empty heading remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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


            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted because a ScrollView clamps scrollTo to its content,
                    // and before layout that content has no height yet. The offset is restored
                    // only when a description is present.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
    }

    /**
     * Managed dialogs: dialog 2 wraps trackInfoView, and its OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Dialog 3 is removed rather
     * than dismissed everywhere, so each new lookup gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                     showingTrackInfo = false;
                                 }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                 }
                            })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage
                        (getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling acts only while a task exists; it stops the task,
                                // drops the pending item and removes the dialog.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask= null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. Dialog 2 is refreshed from the fields, and
     * dialog 3 starts a new lookup each time, including after recreation with a restored pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                refreshTrackInfoViews();
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live item is fetched over the network unless its uri equals
                    // lastBadPageHtml, the last uri whose status page was missing or not a
                    // Shoutcast one. That case goes straight to showTrackInfo with empty metadata,
                    // so such a stream is not queried again on every request.
                    if (item.type.isLiveStream()) {
                        MetadataFetchTask.ResultListener listener = new TrackInfoLoadListener(this, item);

                        if (isNewTrackInfo(item.source)) {
                            pendingItem = item;

                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.source});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Other items are read for tags: assets through an AssetFileDescriptor,
                        // anything else by its source path. Both report through
                        // TrackInfoMetadataCallback.
                        pendingItem = item;

                        MetadataCallback listener = new TrackInfoMetadataCallback(this, item);

                        if (item.isAsset()) {

                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String filename = item.source;
                                // A playlist folder is put before the asset name: folder "f" and
                                // source "a.mp3" give "f/a.mp3". A null or empty folder leaves the
                                // source unchanged.
                                String prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    filename = prefix + "/" + filename;
                                }

                                // AssetManager.openFd throws IOException when the asset is missing
                                // or stored compressed. The catch then shows what the item itself
                                // says.
                                assetTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(filename)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }

                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.source});
                        }
                    }
                } else {
                    // Without a pending item, the failure runnable closes the progress dialog and
                    // shows a toast.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. resultCode is ignored and the access is checked
        // again. Granted with a pending request continues the chain, and refused clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE marks a device with no voice
     * radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused with
     * a message naming the sound type, and a ringtone is refused on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText
                                (this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText
                                    (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra
                                    ("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);

                                intent.putExtra
                                        ("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra
                                    ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText
                            (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText
                    (this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Covers the three RingtoneManager types that setAsSound receives; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Share text for one track. Title "T" with album "A" and year "Y" gives "T (A, Y)". With
     * artist "R" only it gives "T (R)". With none of the three it gives just "T". The uri is
     * appended after a space when the item allows it. A track without a title falls back to its
     * uri. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String trackText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasArtist =
                        (artist !=null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = title + " (";

                    // The parts are joined with ", " in the order album, artist, year: all three
                    // give "T (A, R, Y)".
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                if (track.isUrl()) {
                    // The title is non-empty on this branch, so the uri always follows a space.
                    trackText += trackText.length() > 0 ? " "+track.source : track.source;
                }
            } else {
                String fileName = track.source;
                if (fileName != null && fileName.length() > 0) {
                    trackText = track.source;
                }
            }
        }
        String shareText = trackText.length() > 0 ?
                getString(R.string.listening_to, trackText) : "";
        return shareText;
    }

    /**
     * Dispatches by view id. Play hands this list to the service and plays its current index, or 0
     * without a playlist. Previous and next drive the service only while it holds this list;
     * otherwise they just move the local current row and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);


                    startService(intent);

                    getAnalyticsEvent();
                    getString(R.string.Audio239199_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239199");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);

                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);


                }
            } else if (id == R.id.prev) {

                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast at each
                // step.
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
    }

    /**
     * Expands the refresh item's action view. Before the menu exists it sets
     * startProgressWhenReady instead: onCreate calls this during an expansion, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even when there is no item, so a deferred spinner is not replayed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the idle state when there is no service or the service holds another list: disabled
     * bar, 0:00 times, no_track title, blink stopped, rows redrawn. Otherwise it fills the bar and
     * times from the service and starts progress polling while playing.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, no text was set or
                    // the text is no_track. A title that stays would keep an error message sent by
                    // the service.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows 0 and 0:00, and a duration of -1 shows 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. The fromUser test ignores the
                // polling updates, and a drag seeks the service only while it holds this list,
                // though the label always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent =
                new Intent(
                        "com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.action.LOAD",
                        null, this, Audio239199_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The playlist is placed in the manager before SAVE is sent.
     */
    private void savePlaylist() {

        Intent serviceIntent =
                new Intent(
                        "com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.action.SAVE",
                        null, this, Audio239199_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Audio239199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The play button is hidden only while playing and the service holds this list; pause is its
     * inverse, so exactly one of the two is visible. Playing on another list therefore shows play.
     */
    private void updatePlayButtons(boolean playing) {
        if (playing && isCurrentPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the primary color and keeps the current drawable.
     * SEQUENTIAL and any other mode reset the icon with the secondary tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS keeps the plain icon but gets the primary
     * tint, so it differs from OFF by color alone.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are skipped. The single toast is created once and then only has its
     * text changed.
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

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only once the label exists. The label is forced visible so a blink stopped in its
     * hidden phase does not leave it blank.
     */
    private void stopBlink() {
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the given playlist to the service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist newList) {
        // A service with no list just takes newList. oldList is compared with the playlist field,
        // which both callers have just set to newList. A list that is not the same one returns
        // before the service is touched.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.validate();
                if (!oldList.isIdenticalTo(playlist)) {
                    boolean isSameList = oldList.isSamePlaylist(newList);
                    if (!isSameList) {
                        return;
                    }
                    // When the old index no longer points at the service's current item, that item
                    // is found in the new list by item, then by source. For example, the old index
                    // is 4 but the item now sits at 6, so the new current index becomes 6. An
                    // index not found, -1, is not applied.
                    int currentTrackIndex = oldList.getCurrentIndex();

                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(oldList.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem activeAudioItem = audioService.getCurrentItem();
                        if (activeAudioItem != null) {
                            currentTrackIndex = newList.indexOf(activeAudioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex =
                                        newList.indexOfSource(activeAudioItem.source);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentTrackIndex)) {
                        newList.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the service's player state before it is handed over.
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Each of the four cache broadcasts redraws every row; the intent's contents are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }

    }
    /**
     * Brings the cache service's per-item states in line with the files on disk and with playback,
     * off the main thread. The activity field must be set before execute, because doInBackground
     * dereferences it at once. It returns a Boolean that asks onPostExecute to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239199 activity;
        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            // Needs both the playlist and the cache service; otherwise it returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean completedCachingEnabled = CacheSettings.isEnabled();
                boolean queuedCachingEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioCacheService cacheService = activity.audioCacheService;
                if (activity.audioService != null) {
                    boolean isActivePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem;
                    // Only the service's current item on this list counts as active; on another
                    // list the empty item stands in for it.
                    if (isActivePlaylist) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String id = item.source;
                            final boolean itemIsActive = item.isSameItem(activeItem);
                            if (cacheService.isLoaded(id)) {
                                CacheItem cacheItem =
                                        cacheService.getItem(id);
                                // A saved item loses its saved mark when its file is gone or
                                // completed caching is off. For example, with caching off,
                                // needStopped stays true and the item is unsaved whether or not
                                // the file exists.
                                if (cacheItem.saved) {
                                    boolean needStopped = true;
                                    if (completedCachingEnabled) {
                                        final String key = id;
                                        needStopped = !isSongCached(activity, key);
                                    }
                                    if (needStopped) {

                                        cacheService.setSaved
                                                (id, false);
                                        needRefresh = true;

                                    }

                                } else {
                                    // A DOWNLOADED item becomes saved when caching is on and its
                                    // file exists, and READY otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean needStopped = true;
                                        if (completedCachingEnabled) {
                                            final String key = id;
                                            needStopped = !isSongCached(activity, key);
                                        }
                                        if (needStopped) {

                                            cacheService.setStatus
                                                    (id, CacheItem.CacheState.READY);
                                        } else {

                                            cacheService.setSaved
                                                    (id, true);
                                        }
                                        needRefresh = true;

                                    }
                                }
                                // The state comes from the item read before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items that can be downloaded and
                                // are not live are started.
                                if (queuedCachingEnabled &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.source);

                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !itemIsActive) {
                                        cacheService.setStatus
                                                (id, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;

                                    }
                                }
                            }
                            // The active item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isActivePlaylist && itemIsActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus
                                                (id, CacheItem.CacheState.STREAMING);

                                    } else {
                                        cacheService.setStatus
                                                (id, CacheItem.CacheState.PLAYING);

                                    }
                                    needRefresh = true;

                                } else if (activity.audioService.isPaused()) {

                                    cacheService.setStatus
                                            (id, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;

                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the saved and downloaded checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String id = item.source;
                            if (cacheService.isLoaded(id)) {
                                CacheItem cacheItem =
                                        cacheService.getItem(id);
                                if (cacheItem.saved) {
                                    boolean needStopped = true;
                                    if (completedCachingEnabled) {
                                        final String key = id;
                                        needStopped = !isSongCached(activity, key);
                                    }
                                    if (needStopped) {

                                        cacheService.setSaved
                                                (id, false);
                                        needRefresh = true;

                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean needStopped = true;
                                        if (completedCachingEnabled) {
                                            final String key = id;
                                            needStopped = !isSongCached(activity, key);
                                        }
                                        if (needStopped) {

                                            cacheService.setStatus
                                                    (id, CacheItem.CacheState.READY);
                                        } else {

                                            cacheService.setSaved
                                                    (id, true);
                                        }
                                        needRefresh = true;

                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object value) {
            // Runs on the UI thread and redraws only when something changed and the task was not
            // cancelled.
            boolean needRefresh = (Boolean) value;
            if (!isCancelled() && needRefresh) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter =
                        activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {


    }
    /**
     * LOADED and EXPANDED both install the manager's playlist with the stored modes, sync it with
     * the service and show it. LOADED also saves it and refreshes the controls and blink.
     * NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service's list
                // with the previous one. A service with no list also counts as active.
                boolean playlistIsActive = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));


                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();


                Playlist newPlaylist = Audio239199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsActive = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();


                Playlist newPlaylist = Audio239199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;


                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239199.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws on a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING :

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
     * Every broadcast is ignored unless the service holds this list. A state change updates the
     * title, buttons, seek bar and blink for its new state, then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean isActivePlaylist = isCurrentPlaylistPlaying();
            if (!isActivePlaylist) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also starts the progress polling again.
                    case Playing:
                        updateServiceState();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter =
                        playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and label jump to the broadcast position, 0 when the extra is
                    // missing.
                    int seekTo = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra
                        ("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // showing, the title is blanked instead: text "X" with the title "Y" becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {

                    // The message goes into statusText too, so updateServiceState keeps it instead
                    // of writing the now-playing text while the title view stays cached.
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * service's path for it. It is static and takes the activity so that CacheSyncTask can call
     * it.
     */
    static boolean isSongCached(Audio239199 activity, final String key) {
        if (activity.audioCacheService != null && key != null && key.length() > 0) {
            boolean downloaded = new File(activity.audioCacheService.getPath(key)).exists();
            return downloaded;
        }
        return false;
    }

    /**
     * The track-info callbacks below were written out in their own files (TrackInfoLoadListener.2,
     * TrackInfoMetadataCallback.6, TrackInfoErrorRunnable.6, TrackInfoFailureRunnable.2); their
     * names are shared by other sections' helpers, so they live here, nested in their owner.
     */
    static final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener
    {
        /**
         * Each listener serves one lookup, fixed to its owner and item.
         */
        final AudioItem item;
        final Audio239199 owner;

        TrackInfoLoadListener(Audio239199 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Forwards the metadata to showTrackInfo, which posts its UI work to the owner's handler.
         */
        @Override
        public final void onSuccess(StreamMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only these two error codes keep the stream's url on the owner; every other error is
            // ignored here.
            if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
                owner.lastBadPageHtml = url;
            }
        }
    }

    static final class TrackInfoMetadataCallback implements MetadataCallback
    {
        final AudioItem item;
        final Audio239199 owner;

        TrackInfoMetadataCallback(Audio239199 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Reports asset and file lookups, including null metadata, and removes progress dialog 3
         * so the next lookup builds a fresh one.
         */
        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            // Fields are set before they are kept with the item and the dialog is shown, so both
            // show this track. Null metadata leaves artist, album and year empty.
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;

            if (metadata != null) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";

            owner.trackInfoDescription = item.description;

            // applyTrackInfo stores artist, album and year on the pending item, then clears the
            // task and the pending item.
            owner.applyTrackInfo();
            owner.showingTrackInfo = true;
            // The refresh does nothing if dialog 2 has never been created; onPrepareDialog
            // refreshes again when the dialog shows.
            owner.refreshTrackInfoViews();
            owner.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when the asset cannot be opened. The info shows only the item's own title and
     * description.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final AudioItem item;
        final Audio239199 owner;

        TrackInfoErrorRunnable(Audio239199 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            // This refresh sees the cleared fields. showDialog(2) then runs onPrepareDialog, which
            // refreshes again with the values set below.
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

    /**
     * Posted when dialog 3 is prepared without a pending item: it closes the progress dialog and
     * shows a toast.
     */
    final class TrackInfoFailureRunnable implements Runnable
    {
        TrackInfoFailureRunnable(Audio239199 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // No track info dialog is shown.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio239199 owner;
    }
}
