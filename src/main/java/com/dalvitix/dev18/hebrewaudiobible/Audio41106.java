/*
 * Player screen that keeps its own Playlist alongside the one held by the playback service.
 * onServiceConnected, syncServicePlaylist and the playlist-manager receiver reconcile the two, and
 * most UI updates first check through isPlaylistPlaying that both match. onStart binds both
 * services and registers four local receivers, and onStop undoes each of them. Track info flows
 * through pendingItem: a context-menu choice sets it and opens the progress dialog, and
 * onPrepareDialog starts the fetch whose listener gets the result. Ringtone, notification and
 * alarm requests may pass through the write-settings screen and a storage permission prompt,
 * carried by pendingType and pendingItemId.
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

import com.dalvitix.dev18.hebrewaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * This is the audio player screen. It shows a playlist, binds to AudioService for playback and to
 * AudioCacheService for downloads, and receives state through local broadcasts. Playlists are
 * loaded, expanded and saved by Audio41106_PlaylistManager.
 */
public class Audio41106 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Set once in onCreate. onServiceConnected, playTrackAt and the receivers read its adapter, so
     * they count on onCreate having run first.
     */
    protected RecyclerView playlistView;
    /**
     * Shared by savePlaylistState, which stores the first fully visible row under "listIndex", and
     * refreshPlaylistAdapter, which scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // Context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes:
     * ensureStoragePermission passes the group as the code, and onRequestPermissionsResult
     * switches on it to map a result back to the sound type.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    /**
     * Handled apart from the other groups in onContextItemSelected, where it opens the track-info
     * flow instead of running an action. In every group the menu item id carries the track index.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * These ids share the group-id space with the context groups above, so they must not collide
     * with 1 to 6; onContextItemSelected tells the actions apart by group alone.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_AUDIO_TRACK = 12;
    private static final int MENU_GROUP_RESET_TRACK_CACHE = 13;
    private static final int MENU_GROUP_PLAY_AUDIO_TRACK = 14;
    private static final int MENU_GROUP_PLAY_CACHED_AUDIO_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_AUDIO_TRACK = 16;
    private static final int MENU_GROUP_STOP_AUDIO_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK_LOCATION = 18;
    private static final int MENU_GROUP_DELETE_AUDIO_TRACK = 19;

    /**
     * Ids of the activity's managed dialogs, matched in onCreateDialog and onPrepareDialog. The
     * progress dialog is removed after each fetch, so the next showDialog builds and prepares a
     * new one. The track-info dialog is kept and only prepared again.
     */
    private static final int D_TRACK_INFO = 2;
    private static final int D_PROGRESS = 3;

    // Instance vars -- these get saved across orientation changes

    // True if we should animate a spinning refresh icon in the action bar.
    private boolean startProgressWhenReady;

    // True if the options menu should offer a refresh action.
    private boolean needRefreshAction;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. While it is null,
     * showRefreshAction records the request in startProgressWhenReady and the menu applies it once
     * it is created.
     */
    private MenuItem refreshItem;

    // Intent extra. If non-negative, this is the track index to automatically play
    // once we are bound to the service.
    private int autoPlayTrack = -1;

    // True if we should play the first track once we are bound to the service.
    private boolean startPlaybackPending;

    /**
     * Passed to NowPlayingFormatter.getTitle as the last fallback for share text, both in the
     * share option and in the context menu.
     */
    int selectedIndex = -1;

    // Type / id of the pending request that we need permission for.
    private int pendingType = -1;
    /**
     * Paired with pendingType; both are -1 while no sound-setting request is waiting. They are
     * written before any dialog or prompt opens and cleared on cancel, denial or completion.
     * onSaveInstanceState saves them so a prompt survives recreation.
     */
    private int pendingItemId = -1;

    // The current playlist
    private Playlist playlist;

    // The active player type. Copied from the preferences in onStart.
    private PlayerType playerType = PlayerType.STREAM;

    // Keep one instance of the track info view that we can reuse next time we want to show it.
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState captures it from the live scroll
     * view, showTrackInfo and clearTrackInfo reset it to 0, and refreshTrackInfoViews applies it
     * with a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * Looked up lazily and cached; setPlayControlsVisible keeps one of the pair visible and hides
     * the other.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Looked up again on each updatePlayerUi and cleared in onStop. While it is null,
     * progressUpdater returns without rescheduling itself, which ends the polling loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle. onStop and playTrackAt set it to null, and updatePlayerUi treats a
     * null value as a reason to take the title from the service again.
     */
    private TextView titleView;

    private TrackInfoLoader streamMetadataHolder;

    // The item whose track info we are fetching, or null if there was no current item.
    AudioItem pendingItem;

    // The task that is currently running and getting the track info.
    TrackInfoTask pendingTrackInfoTask;

    // The last stream whose 7.html could not be used.
    volatile String lastBadInfoUrl;

    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true, the
     * playlist is loaded, expanded and saved through the playlist manager. When false, onCreate
     * builds it in place from the same arrays and onStop does not save it.
     */
    private boolean playlistIsExpandable;

    // This is set to true if we are showing the track info dialog.
    boolean showingTrackInfo;

    // Track info that we show in our dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // Transient vars -- these go away when the activity is stopped

    // The service that controls playback.
    private AudioService audioService;

    // True if the audio service is currently bound.
    private boolean serviceBound;

    // True if we have asked to bind the audio service.
    private boolean serviceStarted;

    // Service connection listener for the player service.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service behind serviceReference, so audioService may come back
            // null; the uses of it below check for that.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;

            // The UI is refreshed before the playlist handover below, so a service already playing
            // our playlist shows its position at once. The icons are refreshed again at the end.
            updatePlayerUi();

            // If the audio is paused, make sure that the time display is blinking.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If we have a playlist, make sure that the service knows about it.
            if (playlist != null && audioService != null) {
                // Three outcomes. A matching service playlist replaces ours, so both sides share
                // one object and the list shows the service's copy. An empty or missing one is
                // given ours. A different non-empty one is left alone, and ours is only handed
                // over when a track is played.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // The start position and resume flag are reset each time a playlist is
                        // handed over here, as playTrackAt also does.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Set the playlist on the UI
                        PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // The autoplay extra starts playback only if the service is stopped, or paused on
                // another playlist, so it does not interrupt something that is playing. Example:
                // the service is paused on this same playlist, so nothing starts. Either way the
                // extra is consumed by resetting it to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    // Unlike the matching branch in refreshPlaylistAdapter, track 0 is played here
                    // without checking the service's state.
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // before looking at the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Are we bound to the cache service?
    private boolean cacheServiceBound;

    // The cache service we are talking to.
    private AudioCacheService audioCacheService;

    // Service connection listener for the cache service.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();

            cacheServiceBound = true;

            // audio_cache.dat is made the current file before Audio41106_cache.dat is passed to
            // mergeAndDeleteCache, so the merge runs with the current file already set.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41106_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // streamMetadataHolder is cleared along with the flag; audioCacheService keeps its
            // reference.
            streamMetadataHolder = null;
        }
    };

    /**
     * onStop cancels it with interruption allowed and drops the reference. doInBackground checks
     * isCancelled between tracks.
     */
    private CacheSyncTask cacheSyncTask;

    // Broadcast receivers for communication between the services and the ui
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Obtained first in onCreate because onStart registers every receiver through it. These
     * broadcasts stay within the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean initialized = true;

    // True if we should allow users to set a ringtone.
    private boolean ringtoneAllowed = false;

    // True if we should allow users to set a notification sound.
    private boolean notificationAllowed = false;

    // True if we should allow users to set an alarm sound.
    private boolean alarmAllowed = false;

    // True if we should allow users to share a song with friends.
    private boolean shareAllowed = true;

    // True if we should show the share action in the options menu.
    private boolean showShareAction = true;

    // Blink state of the current time display.
    private boolean titleBlinkOn = false;

    // The text that we show in the title. We save it so we don't have to fetch it from the TextView.
    private String statusText;

    // Handler for posting runnables on the UI thread.
    private final Handler handler = new Handler();

    /**
     * Static, so one ActivityState is shared by every instance of this screen and survives
     * recreation. checkActivityState passes it this activity and "none".
     */
    private static ActivityState activityState = new ActivityState();

    // The rotation of the device when the activity was created.
    private int initialRotation = -1;

    /**
     * Changes only when applyColors receives a primary colour other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Both colours start at this value and are replaced from the toolbar theme when one is set.
     * Because -1 means "use the theme" in applyColors, a colour whose int value is -1 cannot be
     * requested explicitly.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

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
        return getString(R.string.Audio41106_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else because onStart, which runs next, registers its receivers
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41106_activity_title);

        // Inflate the music controls from their own layout.
    	ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    	// The stub holds the music controls layout. NO_ID leaves the inflated view with the id
    	// from its own layout instead of the stub's id. If inflation yields nothing, the stub is
    	// hidden.
    	if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
		}

        // Each control is optional in the layout and is null-checked. All of them send taps to
        // onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Init the playlist view
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so updates can
        // skip a full layout of the view itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // True if the track info dialog was showing or being prepared.
        boolean restoringTrackInfo;
    	// restoringTrackInfo ends up true if the info dialog was showing or a fetch was under way;
    	// it is read below to pick the load's max age.
    	if (savedInstanceState != null) {
            // Restore our instance state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restored so that a stream whose 7.html was unusable is not fetched again after
            // recreation; isNewTrackHtml compares against it.
            lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
            // The item whose fetch was in progress. onPrepareDialog for the progress dialog reads
            // it to start a fetch, and a non-null value also counts as restoring track info.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            // Restore track info if we have it
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text -- the title between the prev/play/pause/next buttons
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view; setTrackTitle also stores it
            // into statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the "nothing pending" value for both fields, matching the checks in
            // onActivityResult.
            pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemId = savedInstanceState.getInt("PendingPermissionTrack", -1);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The intent is read only on first creation. After a rotation autoPlayTrack stays -1, so
        // the track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            // Check the intent to see if we should autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // We do not want to start playback until after we have bound to the service.
        startPlaybackPending = false;

        // While the manager is still loading or expanding, no new request is sent; the result is
        // left to the broadcast handled by PlaylistManagerReceiver.
        if (!Audio41106_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio41106_track_types, R.array.Audio41106_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // A fresh screen loads with a max age of 86400000 ms (24 × 60 × 60 × 1000, one
                // day). A screen restoring track info passes 0 instead.
                boolean newInstance = !showingTrackInfo && !restoringTrackInfo;

                // Load the saved playlist asynchronously.
                loadPlaylistAsync(newInstance ? 86400000L : 0L);
            } else {
                // Build a static playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same playlist id as expandPlaylist.
                expander.id = "Audio41106/playlist_351664_214224_41106";
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Audio41106_track_files, R.array.Audio41106_track_titles, R.array.Audio41106_track_descriptions, R.array.Audio41106_track_types);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClass = getClass().getName();
                // Built synchronously, so the list shows at once. No service is bound yet during
                // onCreate, so the autoplay part of refreshPlaylistAdapter does nothing here and
                // onServiceConnected handles it later.
                playlist = resources.build();

                // Update the UI
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a first creation recomputes these flags; after recreation the restored
                // values are kept.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio41106_track_types, R.array.Audio41106_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Since we are already expanding/loading a playlist, just show the
            // refresh icon if we are expanding.
            if (Audio41106_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet; in that case showRefreshAction defers the
                // animation through startProgressWhenReady.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Remember the initial rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, which leaves initialRotation at -1.
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme.
        applyColors(-1);
    }

    // Passing -1 takes the accent color from the toolbar theme.
    private void applyColors(int newColor) {
        if (newColor == -1) {
            // A theme resource id of 0 means no toolbar theme is set, and the accent keeps its
            // current value, which at first is the field default.
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
            }
        } else {
            accentColor = newColor;
        }
        // dimColor starts equal to the accent. With a toolbar theme it becomes the inactive colour
        // derived from the theme's colours and the accent. Without one, the shuffle and repeat
        // icons share the accent.
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), accentColor);
        }

        // Update the UI colors
        ImageView playButton = (ImageView)findViewById(R.id.play);
        // The transport buttons, title and times take the accent. Shuffle and repeat take dimColor
        // here, and updateShuffleIcon and updateRepeatIcon tint them again by mode later.
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
	protected final void applyColors(int primaryColor, int secondaryColor) {
        // -1 leaves the controls' background as it is. The secondary colour is passed on, where -1
        // again means the theme accent.
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(secondaryColor);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a change in the preferences applies when the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

    	// serviceStarted stops a second bindService while a bind is pending but not yet connected;
    	// onStop clears both flags.
    	if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

			Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

	    	// BIND_AUTO_CREATE creates the service if needed, and audioServiceConnection receives
	    	// it on the main thread.
	    	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}

        // Each receiver is created and registered only when it is null, and onStop unregisters it
        // and sets it to null, so each start registers it once.
        if (audioServiceReceiver == null) {
            // Create the broadcast receiver. This is for receiving updates from our service.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // The flag takes the return value of bindService. It is already true while the bind is
            // pending, so onStop unbinds even if onServiceConnected has not run yet.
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

        // Update the UI, e.g. the play/pause button and the seekbar.
        updatePlayerUi();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed here. Example: the manager reports EXPANDED, so
        // the playlist is expanded again. SAVED reloads it with a one-day max age, and any other
        // status does nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio41106_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistAsync(86400000L);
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
        // Runs on every pause, so the scroll position and current track are stored before the
        // screen may be stopped.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if we expanded it.
        if (playlistIsExpandable && !Audio41106_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding; expandPlaylist asks the
            // manager to save after it expands.
            savePlaylist();
        }

        // If we have a sync task in progress, stop it.
        if (cacheSyncTask != null) {
            // cancel(true) allows the worker thread to be interrupted. doInBackground also checks
            // isCancelled between tracks, and onPostExecute does nothing once the task is
            // cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service when we stop.
        if (serviceBound || serviceStarted) {
	    	// Either flag triggers the unbind, which covers a bind that is still pending.
	    	// Unbinding does not call onServiceDisconnected, so the flags are cleared here.
	    	unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Dropping the cached views makes the next lookup fetch them again. A null seekBar also
        // stops progressUpdater from rescheduling itself.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears startProgressWhenReady.
        hideRefreshAction();
    }

	@Override
	protected void onDestroy() {
        // A fetch that is still running is cancelled, and the pending item is dropped, before the
        // screen goes away.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Stops the blinker so it no longer toggles the time view.
        titleBlinker.stop();
        super.onDestroy();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Written only while a fetch is under way; a missing key restores pendingItem as null.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is captured only while the dialog shows. Otherwise the key is absent and
        // onCreate restores 0. Example: the dialog was scrolled to 400 and then closed, so after
        // recreation the offset is 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Preserve the scroll position of the track info dialog.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save the track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Flags that onCreate reads back under the same keys.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingType);
        outState.putInt("PendingPermissionTrack", pendingItemId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Asks the playlist manager to expand the playlist and save it afterwards.
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41106_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41106/playlist_351664_214224_41106";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The playlist published here carries only the id, load mode, modes and owner class. The
        // track arrays reach the manager as resource ids in the intent.
        Audio41106_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41106_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41106_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41106_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41106_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41106_playlist.json");
        // Asks the manager to save after expanding. Meanwhile onStop skips its own save while the
        // manager reports saving or expanding.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // hideRefreshAction runs on the expanded broadcast, on an expanding error and in onStop.
        startService(intent);

        // Show the refresh icon in the menu
        showRefreshAction();
    }

    @Override protected void onUserLeaveHint() {
    }

    // Attaches the current playlist to the list view and starts any pending playback.
    private void refreshPlaylistAdapter() {
    	if (playlistView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41106));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last item viewed.
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is private to this activity, unlike getAppPreferences. savePlaylistState
        // wrote "listIndex" there, and a missing value gives 0.
        if (appPrefs != null) {
            int listIndex = appPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending autoplay is consumed here or in onServiceConnected, whichever first finds both a
        // playlist and a service. Example: the service connects before an async load finishes, so
        // this path plays the track once the playlist arrives. The stopped-or-paused-elsewhere
        // check is the same as in onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
            }

            // Cleared even when nothing was played, so a pending start is not retried later.
            startPlaybackPending = false;
        }
    }
    
    // This is called when the user selects an entry in the list.
    @Override
	public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
		playTrackAt(position);

        getEventName();
        getString(R.string.Audio41106_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41106");
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index moves even without a service, so the list can mark the row as current.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
        // The item comes from the adapter, not the playlist; with no adapter nothing plays.
        AudioItem item = listAdapter != null ? (AudioItem)listAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Our playlist is handed over on every play, so a service playing another playlist
            // switches to this one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Start playback
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);

            // Sent through startService with the service's own play action; TRACK_INDEX selects
            // the row to play.
            startService(intent);

            // A null titleView makes updatePlayerUi take the title from the service again.
            titleView = null;
            // If the binding was lost, the same play intent is used to bind again; otherwise the
            // UI is refreshed at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file, unlike the activity-private one from getPreferences. It holds
        // REPEAT_MODE and PLAYLIST_MODE as enum names.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            // The service, our playlist, the icon and the stored preference all take the new mode,
            // and commit writes it synchronously.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save the user's preference
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null, so only taps on the repeat button show a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * This shuffles the activity's playlist. The service's playlist is also shuffled unless
     * hasSameItems holds against ours, which was shuffled just above. A null activity playlist always
     * lets the service's playlist shuffle. The preference is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save the user's preference
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // An unset key gives OFF. valueOf throws IllegalArgumentException if the stored string
            // is not a RepeatMode name, so this key must only be written from mode.name().
            String val = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(val);
        }

        // mode is null only when no preferences object came back. The playlist's mode is then
        // used, then the service's, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default and the last fallback.
            String val = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(val);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        // Find the current first visible position
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        if (appPrefs != null) {
            // Save the first visible position into the shared preferences
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                // Save the current playlist info as well.
                if (playlist != null) {
                    // The player state is stored by enum name, next to the current index.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the screen may be
                // stopped.
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing off, the item is removed from the menu.
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept so showRefreshAction can expand it. A refresh requested before the
            // menu existed is started now through startProgressWhenReady.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its shared items and supplies the return value.
        return super.addCommonMenuItems(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle mode.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                // The checks follow the stored preferences each time the menu opens. Example:
                // PLAYLIST_MODE holds SHUFFLE, so shuffle_mode_on is checked.
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                // ALL_TRACKS checks repeat_mode_all and ONE_TRACK checks repeat_mode_single; OFF
                // and any other mode check repeat_mode_off.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save the list state, then refresh the playlist.
                savePlaylistState();
                // The scroll state is saved first, so the list comes back to the same row when the
                // expanded playlist is shown.
                expandPlaylist();

                getEventName();
                getString(R.string.Audio41106_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41106");
                Analytics.logEvent("Audio", "Refresh", null);

                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are ignored without a playlist; handled then stays false and the
                // base class receives the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // Shuffle choices apply even without a playlist, but they leave handled false, so
                // the base class also receives them.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
                String sharedText = "";

                // If we are playing, share what we are listening to. Otherwise share
                // the current item in the list.
                if (audioService != null && audioService.hasTrack()) {
                    // While the service has a track, its now-playing text is shared unless it is
                    // the no-track placeholder. A stream URL is then added outside the
                    // listening_to string. Example: "Song" with a stream gives the formatted
                    // "Song" text, a space and the URL.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            sharedText = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    // For an online stream, also share the URL.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.source;
                    }
                } else if (playlist != null) {
                    // Otherwise the list's current row is shared through buildShareText, which
                    // applies the listening_to format itself.
                    if (playlist.getCurrentIndex() != -1) {
                        sharedText = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (sharedText.length() == 0) {
                    // The last fallback, used when nothing above produced text.
                    sharedText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sharingIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action is sent only when there is a service, but the item counts as
                    // handled either way.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    // Returns true if we have both an audio service and a playlist, and
    // the playlist matches the one the service is playing.
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null) return false;

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            // An invalid index leaves the menu empty, without even a header.
            if (!playlist.isValidIndex(trackIndex)) {
                return;
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group and id are read back in onContextItemSelected: the group picks the action
                // and the id is the track index.
                menu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The group is the action type, and the item id is the track index.
            if (ringtoneAllowed && hasTelephony()) {
                // Setting a ringtone also requires telephony.
                menu.add(CONTEXT_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Remote files are downloaded to the audio cache (MENU_GROUP_DOWNLOAD_AND_PLAY then plays it, MENU_GROUP_DOWNLOAD_AUDIO_TRACK only downloads),
            // cancelled while queued or downloading (MENU_GROUP_RESET_TRACK_CACHE) and deleted from it once there (MENU_GROUP_DELETE_AUDIO_TRACK).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service, the state comes from CacheItem.empty().
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
                // A saved track offers delete; a queued or downloading one offers cancel; any
                // other state offers both download options.
                if (cacheItem.saved) {
                    menu.add(MENU_GROUP_DELETE_AUDIO_TRACK, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_RESET_TRACK_CACHE, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD_AUDIO_TRACK, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// -1 marks an item that did not come from this screen's menu, so it goes to the base
		// class.
		if (index != -1) {
			int group = item.getGroupId();
            if (group != CONTEXT_GROUP_TRACK_INFO) {
                Intent intent = null;
                boolean updateList = false;
                switch (group) {
                    case CONTEXT_GROUP_RINGTONE:
                        if (ringtoneAllowed) {
                            // On Android M and later the write-settings grant comes first. Without
                            // it, ensureWriteSettings opens the settings screen, and
                            // onActivityResult goes on to ensureStoragePermission when the user
                            // returns.
                            if (canWriteSettings()) {
                                ensureStoragePermission(CONTEXT_GROUP_RINGTONE, index);
                            } else {
                                ensureWriteSettings(CONTEXT_GROUP_RINGTONE, index);
                            }
                        }
                        break;

                    case CONTEXT_GROUP_NOTIFICATION:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(CONTEXT_GROUP_NOTIFICATION, index);
                            } else {
                                ensureWriteSettings(CONTEXT_GROUP_NOTIFICATION, index);
                            }
                        }
                        break;

                    case CONTEXT_GROUP_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(CONTEXT_GROUP_ALARM, index);
                            } else {
                                ensureWriteSettings(CONTEXT_GROUP_ALARM, index);
                            }
                        }
                        break;

                    case CONTEXT_GROUP_SHARE:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String sharedText = buildShareText(audioItem);

                                    // buildShareText is empty only when the item has neither a
                                    // title nor a source.
                                    if (sharedText.length() == 0) {
                                        sharedText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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

                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each download-and-play request uses fresh request codes.
                                // PendingIntent.getService without FLAG_UPDATE_CURRENT hands back
                                // an existing PendingIntent whose intent is filter-equal and whose
                                // request code matches, along with that intent's old extras. A
                                // reused code could therefore replay an earlier track index. Both
                                // are immutable, as Android 12 and later require a mutability flag.
                                int requestCode = RequestCodes.next();
                                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                // Intent that plays the track once it has been downloaded.
                                Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                        null, this, AudioService.class);
                                // The play intent carries the track index, player type, playlist
                                // id, manager prefix, title and a load PendingIntent. All of these
                                // are set before the download is queued.
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio41106_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                                }
                                // Uses the same playlist file name as loadPlaylistAsync and
                                // savePlaylist.
                                Intent loadIntent = Audio41106_PlaylistManager.createLoadIntent(this, "Audio41106_playlist.json");
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                                if (playPendingIntent != null) {
                                    // With a bound cache service the download is queued directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY set carries the
                                    // same PendingIntent to the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.source, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio41106_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio41106");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_DOWNLOAD_AUDIO_TRACK:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download only: a direct call when the service is bound,
                                // otherwise a DOWNLOAD intent with AUTOPLAY false and no play
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.source);
                                } else {
                                    intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_RESET_TRACK_CACHE:
                        // Cancelling needs the bound service; there is no intent path for it.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.source);
                            }
                        }
                        break;

                    case MENU_GROUP_PLAY_AUDIO_TRACK:
                        // Plain and cached play both go through playTrackAt with the chosen row.
                        playTrackAt(index);

                        getEventName();
                        getString(R.string.Audio41106_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio41106");
                        break;

                    case MENU_GROUP_PLAY_CACHED_AUDIO_TRACK:
                        playTrackAt(index);

                        getEventName();
                        getString(R.string.Audio41106_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio41106");
                        break;

                    case MENU_GROUP_PAUSE_AUDIO_TRACK:
                        // Pause and stop act only when our playlist is the service's and the
                        // chosen row is its current track.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case MENU_GROUP_STOP_AUDIO_TRACK:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case MENU_GROUP_RESET_TRACK_LOCATION:
                        if (audioService != null && playlist != null) {
                            // The current track is also rewound in the player. Another track only
                            // has its stored position reset, which needs the cache service. The
                            // list is redrawn when either of these happens.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                                }
                                updateList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                                updateList = true;
                            }
                            if (updateList) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_DELETE_AUDIO_TRACK:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // The bound service deletes the file directly; otherwise a
                                    // DELETE intent is sent.
                                    audioCacheService.deleteDownload(audioItem.source);
                                } else {
                                    intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Show the track info
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem is set before showDialog because onPrepareDialog for the
                    // progress dialog reads it to start the fetch.
                    pendingItem = audioItem;
                    showDialog(D_PROGRESS);
                }
            }
            // Any id other than -1 reports the item as handled, even when the chosen action found
            // nothing to do.
            return true;
		}
        return super.onContextItemSelected(item);
	}

    // Makes sure we can write to external storage before setting a ringtone.
    private void ensureStoragePermission(int type, int id) {
        // Stored first, so that the rationale dialog, the permission result and onActivityResult
        // can continue or drop this request.
        pendingType = type;
        pendingItemId = id;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // OK on the rationale requests the permission with pendingType as the
                        // code; any other button clears the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ok, prompt the user for permission.
                                ActivityCompat.requestPermissions(Audio41106.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                // Clear the selection
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // The request code is the context group, which onRequestPermissionsResult maps to
                // a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type)
            {
                // Already granted: act at once, then clear the pending request. Example:
                // NOTIFICATION sets a notification sound for the chosen track.
                case CONTEXT_GROUP_RINGTONE:
                    setRingtoneFor(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_GROUP_NOTIFICATION:
                    setRingtoneFor(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_GROUP_ALARM:
                    setRingtoneFor(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which switches on the button pressed; a back press goes
        // to cancelListener.
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code names the sound type and pendingItemId names the track. Example: code 2
        // with a grant sets the notification sound. An empty result, as from an interrupted
        // request, sets nothing. The pending pair is cleared afterwards for every code.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingItemId = -1;
    }

    private void ensureWriteSettings(int type, int id) {
        pendingType = type;
        pendingItemId = id;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; the result comes
                        // back to onActivityResult under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Clear the selection
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android M, writing settings needs no runtime grant, so the check reports
            // true.
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    // Fills in the track info and shows the track info dialog on the UI thread.
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        // Cleared at once, not in the posted runnable. From here on, a cancel on the progress
        // dialog finds no task to stop.
        pendingTrackInfoTask = null;
        pendingItem = null;

        if (this.handler != null) {
            // Posted to the handler created with the activity, so the dialog work runs on the main
            // thread.
            this.handler.post(new Runnable() {
                @Override public void run() {
                    // The progress dialog is removed, so the next fetch builds a new one.
                    removeDialog(D_PROGRESS);

                    // Metadata that is the same object StreamMetadata.empty() returns counts as
                    // none. Example: onPrepareDialog passes StreamMetadata.empty() for a stream
                    // whose 7.html was unusable, which gives only the item's title and no stream
                    // section.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Use title plus song info if song info available
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // Example: title "Station" and song "News" give "Station", two line
                            // separators, then "News".
                            trackInfoTitle = audioItem.title + newline + newline + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // The stream section lists the online or offline status (any non-zero
                        // streamStatus counts as online), the current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(streamMetadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                streamMetadata.currentListeners, streamMetadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // This path does not fill artist, album or year.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // We're opening a new instance of the dialog, so initialize the scroll position
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog, so refreshTrackInfoViews, called
                    // from onPrepareDialog, fills the views.
                    showingTrackInfo = true;
                    showDialog(D_TRACK_INFO);

                    // The analytics label depends only on whether the URI differs from
                    // lastBadInfoUrl. A null URI counts as invalid.
                    if (isNewTrackHtml(audioItem.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackHtml(String uri) {
        // Example: lastBadInfoUrl is "x" and the source is "x", so the result is false and no
        // fetch starts. A null source is also false.
        return uri != null && !uri.equals(lastBadInfoUrl);
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case D_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is replaced each time the dialog is created. The framework keeps a
                // managed dialog until removeDialog, and this one is not removed, so later
                // showDialog calls reuse it and onPrepareDialog refreshes it.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is saved as
                                // closed.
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

            case D_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, clears the pending item and removes the
                        // dialog so the next request builds a new one. When no task is pending,
                        // nothing is cleared.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            removeDialog(D_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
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
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        pendingTrackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the no-title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Set the heading and text for the artist, album and year.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each section below follows the same rule: heading, divider and text are visible only
            // when the field is non-empty, and otherwise all three are GONE, so a reused view
            // drops sections left from the last track.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            // Now repeat the process for the shoutcast data, if any
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            // And one more time for the description, if any
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the new text is laid out. It is
                    // restored only when there is a description.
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
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog refreshes its views on every show; the progress dialog starts a fetch.
        if (id == D_TRACK_INFO) {
            refreshTrackInfoViews();
        } else if (id == D_PROGRESS) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata unless this URL was last found unusable;
                // other items read file metadata.
                if (item.type.isLiveStream()) {
                    // Live streams: fetch the stream metadata.
                    if (isNewTrackHtml(item.source)) {
                        pendingItem = item;

                        Audio41106_TrackInfoResultListener listener = new Audio41106_TrackInfoResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTrackInfoTask = task;
                        // The source is the task's only parameter.
                        task.execute(new String[]{item.source});
                    } else {
                        // The last 7.html of this stream was unusable; show the info without it.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    Audio41106_TrackInfoMetadataCallback listener = new Audio41106_TrackInfoMetadataCallback(this, item);

                    // An asset needs a file descriptor from the asset manager; other sources go to
                    // FileInfoTask as strings.
                    if (item.isAsset()) {
                        // It's a file packaged with the APK
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTrackInfoTask = task;
                        try {
                            String trackUri = item.source;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the path. Example: folder
                            // "audio" and source "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the APK. The catch clears the pending state and posts
                            // the fallback runnable.
                            AssetFileDescriptor fd = getAssets().openFd(trackUri);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio41106_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // File sources use the same callback as assets.
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.source});
                    }
                }
            } else {
                // With no pending item, the unable-to-get runnable is posted and the error is
                // logged.
                if (this.handler != null) {
                    this.handler.post(new Audio41106_UnableToGetTrackInfoRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from ensureWriteSettings. With the grant, a request that is still pending
        // moves on to the storage step; without it, the request is dropped. The base class is
        // called for every code.
        if (requestCode == 50) {
            // Result of the write settings screen
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    ensureStoragePermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Returns false only for devices without a phone radio.
    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE gives
        // false.
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    private void setRingtoneFor(int index, int type) {
        String state = Environment.getExternalStorageState();
        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for a ringtone. Example: a valid stream row shows the live-stream
        // message and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem audioItem = null;
                if (p.isValidIndex(index)) {
                    audioItem = p.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager types, which are the only ones this screen passes.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // Returns true if the cached file exists in the cache service's storage.
    private boolean cachedFileExists(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service gives for it.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both a service and a new playlist are required; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Identical playlists need no remapping. A playlist that is not the same one
                // returns early, leaving the service on its own playlist. Otherwise the current
                // track is located in the new list.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the item is searched for, then its source. Example: the
                    // service plays item X at index 3 but its list now holds Y there, so X is
                    // looked up in the new playlist. If nothing matches, the new playlist's index
                    // is left unset.
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            // Match the track first, then fall back to matching the URI.
                            newTrackIndex = newPlaylist.indexOf(trackItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfSource(trackItem.source);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // The service gets the new playlist here unless the early return above fired.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts about a playlist other than ours.
            if (!isPlaylistPlaying()) {
                // Every action, errors included, is dropped while the service holds another
                // playlist.
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink and sets the position to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar may have been cleared in onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayControlsVisible(false);
                        startTitleBlink();
                        // The title is blanked unless it is already the no-track text. Example:
                        // "Song" becomes empty, while the no-track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerUi resets the seek bar and restarts the progress polling
                        // while the service plays.
                        updatePlayerUi();
                        setPlayControlsVisible(true);
                        startTitleBlink();
                        break;

                    case Paused:
                        setPlayControlsVisible(false);
                        // Paused starts the blinker, which flashes the current time.
                        if (titleBlinker != null) titleBlinker.start();
                        break;

                    default:
                        break;
                }

                // Refresh the list so that the playing state is shown.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    // All rows are redrawn so the playing state shows in the list.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the duration that updatePlayerUi set as
                    // the seek bar's maximum.
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);

                    // Update the seek bar and text indicator
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // when the service is stopped and the title is not already the no-track text.
                // Example: stopped with the title "Song" gives an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error message replaces the title.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws all rows.
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded, display the items
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // playlistIsPlaying above is worked out against the old playlist, before it is
                // replaced; it is also true when the service has no playlist.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static holder.
                Playlist loadedPlaylist = Audio41106_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences override the modes that came with the loaded
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced before the adapter refresh, so the autoplay check in
                    // refreshPlaylistAdapter sees the service already holding this playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // A service that was on the old playlist, or on none, is given the new one
                    // with startPosition reset to 0.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The UI is redrawn against the new playlist before the paused check restarts
                    // the blinker.
                    updatePlayerUi();

                    // If we are paused, make sure that the time display is blinking.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded, request a refresh.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here and the refresh action is
                // hidden even when no playlist arrived.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio41106_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved.
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error changes the screen, by hiding the refresh action. A
                // missing status is ignored, and valueOf throws on an unknown one.
                String playlistStateString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (playlistStateString != null) {
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(playlistStateString);
                    switch (playlistState) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache index in line with the files and the playback state.
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, services and
         * cache state from the worker thread.
         */
        Audio41106 activity;

        /**
         * Returns whether any cache entry changed, and the loops stop early once the task is
         * cancelled. Without a playlist or a cache service the result is false.
         */
        @Override protected Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cachedTracksChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // autoPlay comes from CacheSettings.isEnabled and decides whether a saved file is
                // kept; autoDownload lets queued downloads start.
                boolean autoPlay = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentTrack is AudioItem.empty() when another playlist plays, so rows are
                    // compared against the empty item.
                    AudioItem currentTrack = isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int choiceCount = activity.playlist.size();
                    // The loop checks for cancellation before each track and skips rows that have
                    // no item.
                    for (int i = 0; i < choiceCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String audioFileUrl = track.source;
                        boolean isCurrentTrack = track.isSameItem(currentTrack);

                        if (activity.audioCacheService.isLoaded(audioFileUrl)) {
                            CacheItem item = activity.audioCacheService.getItem(audioFileUrl);

                            // A saved entry is unsaved unless autoPlay is on and its file exists.
                            // Example: the file was removed, so the entry is unsaved and the list
                            // is refreshed.
                            if (item.saved) {
                                // The saved file is gone (or cannot be used); clean up the index.
                                if (!(autoPlay && activity.cachedFileExists(audioFileUrl))) {
                                    activity.audioCacheService.setSaved(audioFileUrl, false);
                                    cachedTracksChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes saved when autoPlay is on and its
                                // file exists; otherwise it becomes READY. Either way the list is
                                // refreshed.
                                if (autoPlay && activity.cachedFileExists(audioFileUrl)) {
                                    activity.audioCacheService.setSaved(audioFileUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioFileUrl, CacheItem.CacheState.READY);
                                }
                                cachedTracksChanged = true;
                            }

                            CacheItem.CacheState cacheState = item.state;

                            // Queued entries start downloading only with autoDownload on, and only
                            // for downloadable tracks that are not live streams.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Start the queued download.
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.download(track.source);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isCurrentTrack)) {
                                // A playing or streaming mark left on a track that is no longer
                                // being played is reset to STOPPED.
                                activity.audioCacheService.setStatus(audioFileUrl, CacheItem.CacheState.STOPPED);
                                cachedTracksChanged = true;
                            }
                        }

                        // Mirror the player state on the current track.
                        if (isPlaylistPlaying && isCurrentTrack) {
                            // The current track mirrors the service as streaming, playing or
                            // paused. In any other service state, continue skips the change flag.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(audioFileUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(audioFileUrl, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(audioFileUrl, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            cachedTracksChanged = true;
                        }
                    }
                } else {
                    // Without a playback service, only saved and downloaded entries are
                    // reconciled; play marks are left as they are.
                    int choiceCount = activity.playlist.size();
                    for (int i = 0; i < choiceCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String audioFileUrl = track.source;

                        if (activity.audioCacheService.isLoaded(audioFileUrl)) {
                            CacheItem item = activity.audioCacheService.getItem(audioFileUrl);

                            if (item.saved) {
                                if (autoPlay && activity.cachedFileExists(audioFileUrl)) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(audioFileUrl, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (autoPlay && activity.cachedFileExists(audioFileUrl)) {
                                    activity.audioCacheService.setSaved(audioFileUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioFileUrl, CacheItem.CacheState.READY);
                                }
                            }
                            cachedTracksChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed result for onPostExecute.
            return new Boolean(cachedTracksChanged);
        }

        @Override protected void onPostExecute(Boolean cachedTracksChanged) {
            // Runs on the main thread. Rows are redrawn only when something changed and the task
            // was not cancelled.
            if (!isCancelled()) {
                if (cachedTracksChanged && activity.playlistView != null) {
                    // Tell the list adapter to show the new cached/not-cached status.
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and plays its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start playback
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getString(R.string.Audio41106_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41106");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is on our playlist, the service moves back. Otherwise only our
                // playlist's index steps back and the rows are redrawn, with nothing played.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Update the list view so that the correct item shows as current.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio41106.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Matches the previous-track branch, advancing with the MANUAL reason.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the list view so that the correct item shows as current.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio41106.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: with repeat off,
                // one tap repeats the current song.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            // Expanding the action view shows the refresh progress; the deferred flag is cleared
            // because the request has been applied.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // We will start it in onCreateOptionsMenu
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also drops a refresh that was deferred until the menu is created.
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // Looked up on every call, since onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only when the service is on our playlist; otherwise
            // everything is reset to no track.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so positions from the service
                    // map straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed when the view is not cached, when there is no text,
                    // or when it shows the no-track string.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 resets the display to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Now set the total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // If the service is playing, keep the seekbar progressing.
                    if (audioService.isPlaying()) {
                        // Starts the polling loop; progressUpdater reschedules itself every second
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. A drag seeks only while our playlist is
                // the service's, but the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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

                // Pause shows only while the service plays our playlist.
                setPlayControlsVisible(audioService.isPlaying());
            } else {
                // There is no audio service or it is playing another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControlsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // startTitleBlink stops any blink and leaves the time visible at 0:00.
                startTitleBlink();

                // Update the playlist view so that no items show highlighted state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Asks the playlist manager to load the saved playlist.
    private void loadPlaylistAsync(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.action.LOAD",
                null, this, Audio41106_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41106_playlist.json");
        // The age limit comes from the caller: one day from onCreate and onRestart, or 0 while
        // track info is being restored.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Asks the playlist manager to save the current playlist.
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.action.SAVE",
                null, this, Audio41106_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41106_playlist.json");

        // Published before startService, as in expandPlaylist.
        Audio41106_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void setPlayControlsVisible(boolean playing) {
        // Only show the pause button if our playlist is the one playing.
        boolean showPauseButton = playing && isPlaylistPlaying();

        // Only one of play and pause is visible: pause while playing and while our playlist is the
        // service's, play otherwise.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and only takes the accent tint; the other modes
            // set the shuffle drawable again with dimColor.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            // OFF and unknown modes use the dim plain icon, ALL_TRACKS the plain icon in the
            // accent, and ONE_TRACK the repeat-one icon in the accent.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Toast toast = null;

    private void showToast(String message) {
        // Reuse the cached toast if we have one.
        if (message != null && message.length() > 0) {
            // One Toast is kept and its text replaced, so quick taps update the message instead of
            // queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Looked up lazily and cached; nothing is shown when the view is missing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so onSaveInstanceState still saves
        // the current text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Blinks the current time display while paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible. Example: with
            // titleBlinkOn false the view is hidden and the flag becomes true, so the next tick
            // shows it.
            if (currentTimeView == null) {
                return;
            }
            if (titleBlinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleBlinkOn = !titleBlinkOn;
        }

    });

    private void startTitleBlink() {
        // Stops the blinker and leaves the time view visible, so it does not stay hidden after a
        // flash.
        if (titleBlinker != null && currentTimeView != null) {
            // Stop the blinking and make sure that the time display is visible.
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // How often to fire off updates to our progress bar.
    private static final int PROGRESS_UPDATE_DELAY_MSEC = 1000;

    // Updates the progress bar and current time text periodically as the track plays.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling when there is no service or seek bar, which ends the
            // loop.
            if (audioService == null || seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                // A position of -1 is passed to the seek bar as it is, and the time shows 0:00.
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            // Keep updating while playing
            if (audioService.isPlaying()) {
                // Reschedules only while playing, so a pause or stop ends the loop until
                // updatePlayerUi starts it again.
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY_MSEC);
            }
        }
    };

    /**
     * The title is followed by whichever of album, artist and year are non-empty, in parentheses
     * and comma-separated. For example, "Track", "Album" and "Artist" give "Track (Album,
     * Artist)". Online streams append " <uri>". With no title only the URI is used. A non-empty
     * result goes through the listening_to string; an empty one stays empty.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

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

                    // Example: no album, artist "Choir" and year "1999" give "Track (Choir,
                    // 1999)".
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title = title + ")";
                }

                // For an online stream, include the URL after the title.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.source;
                }

                shareText = title;
            } else {
                // Without a title the source alone is shared, if it is non-empty; an item with
                // neither gives an empty result.
                String url = item.source;
                if (url != null && url.length() > 0) {
                    shareText = item.source;
                }
            }
        }

        // Wrapped in listening_to only when non-empty.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}
