/*
 * Shows one audio playlist in a RecyclerView with a transport bar, driving playback through a
 * bound AudioService and per-track downloads through a bound AudioCacheService. The list is either
 * built in place from resource arrays, or loaded and expanded by Audio41100_PlaylistManager, whose
 * local broadcasts swap the new list in and hand it to the player. Player broadcasts update the
 * seek bar, title, play and pause buttons and the paused-time blink, but only while the service
 * holds this playlist. Shuffle and repeat choices live in shared preferences and are read back on
 * each use. Services and receivers are attached in onStart and released in onStop, so service
 * references are only dependable between those two calls.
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

import com.dalvitix.dev18.hebrewaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev18.hebrewaudiobible.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own transport buttons through onClick, and row taps and row context menus through
 * the adapter's two listener interfaces, which is why refreshList passes this activity to the
 * adapter more than once.
 */
public class Audio41100 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean sFirstRun = true;
    /**
     * Set in onCreate; several click, broadcast and playback paths call getAdapter() on it without
     * a null check, so it has to be assigned before any of them can run.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; refreshList scrolls it back to the saved "listIndex" row and
     * savePosition records the first fully visible row into that same key.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list on screen. It can be replaced by the service's own instance when both are the same
     * playlist, or by the manager's current playlist after a load or expand broadcast, so code
     * reads the field afresh instead of keeping a copy. Null until built or loaded.
     */
    private Playlist playlist;
    /**
     * Row to start on launch, taken from the intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. Whichever of onServiceConnected and refreshList first finds both the service and
     * the playlist consumes it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is started once the service and the playlist are both present; onCreate
     * resets it to false and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * across recreation under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports the track resource arrays as expandable; it switches
     * onCreate, onRestart and onStop to the manager's load, expand and save requests instead of
     * building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a retained instance during a configuration change, and
     * cleared again at the next onPause.
     */
    private boolean retainingInstance;

    /**
     * This activity uses a PlaylistAdapter to display items
     * from a Playlist in a RecyclerView.
     */

    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean playerBound = false;
    /**
     * Set when bindService is issued so a repeated onStart doesn't bind twice before the
     * connection arrives. onStop unbinds when either this or playerBound is set, which also
     * releases a bind still in flight.
     */
    private boolean bindingPending = false;
    /**
     * Records that the refresh action should show its expanded view but the menu item didn't exist
     * yet; onCreateOptionsMenu applies it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Can still be null while cacheBound is already true, because cacheBound comes from
     * bindService's return value rather than from the connection; the context-menu paths fall back
     * to sending intents to the service when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Visibility the next blink tick applies to the current-time view; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, which is the UI thread,
     * so runnables posted from info-loading callbacks update views there.
     */
    private final Handler handler = new Handler();
    /**
     * Cached views. seekBar and trackTitleView are nulled in onStop and looked up again by
     * updateSeekBar and setTrackTitle; the time views are filled lazily by their setters and the
     * two buttons by onCreate or updatePlayButtons.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track-info dialog state. These fields are written to the saved-state bundle and read back in
     * onCreate, so an open dialog or a load in progress survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched: set before showDialog(3) so onPrepareDialog knows what to
     * load, cleared when the load finishes, fails or is cancelled, and parcelled as
     * "GettingTrackInfo" so a restored activity treats the load as still pending.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Source of the last stream whose fetch ended with ERROR_NOT_SHOUTCAST or
     * ERROR_NO_STATUS_PAGE. isNewInfo compares against it so that stream is not fetched again and
     * gets plain info instead; volatile so a write from whatever thread runs the fetch callback is
     * seen by the UI thread.
     */
    volatile String lastInfoUrl;

    /**
     * Passed unchanged to NowPlayingFormatter.getTitle when the share text needs a fallback title.
     */
    int languageIndex = -1;
    /**
     * One toast reused by showToast, so rapid shuffle or repeat toggles replace the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private TrackInfoLoader cacheHelper;
    /**
     * Tint for active controls; applyThemeColors replaces this default from the toolbar theme or
     * from the color given to applyColors. The secondary tint starts equal to it and becomes the
     * theme's inactive color when the theme attribute exists.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = primaryColor;
    /**
     * Pending sound request: the menu group (1 ringtone, 2 notification, 3 alarm) and the row
     * waiting on a permission, -1 when none. Both are saved across recreation, so a permission or
     * settings result that arrives after a rotation still knows which row and which sound to set.
     */
    private int permissionRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * Refresh item from the inflated options menu; null before the menu exists or when
     * refreshNeeded removed it, in which case showRefreshAction records refreshPending instead of
     * expanding it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null, and onStop unregisters and nulls it, which keeps a second onStart from
     * registering the same receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Context-menu switches read by populateContextMenu and onContextItemSelected; while the three
     * sound switches are false, groups 1 to 3 are not added, while the share entry and the toolbar
     * share action stay on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Cache reconciliation task; onStop cancels it so its loop stops at the next item.
     */
    private CacheSyncTask cacheTask;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate; every receiver here is registered through it, so they only hear
     * broadcasts sent inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance of this activity shares one state object; checkActivityState
     * delegates to it with the key "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Last controls background passed to applyColors; a -1 argument leaves it as it was.
     */
    private int controlsBackground;
    /**
     * Connection to the player. On connect it installs or adopts the playlist, redraws the
     * controls, and consumes any pending auto-play request; the shuffle and repeat icons are
     * refreshed last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder only carries a reference to the service; the checks below allow for get()
            // yielding null.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;
            // Redraws the controls now that the service state is reachable; until this point
            // updateSeekBar could only show the no-track state.
            updateSeekBar();
            // A track paused before this bind produces no new Paused broadcast for this screen, so
            // the time blink is started here instead.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlayerState() == PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            /* Set the playlist if one isn't set yet. */
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this list; start position 0 and resume off mean
                // its first playback begins at the top of a track rather than at a stored
                // position.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // Same playlist already loaded: adopt the service's instance so the current
                    // index, modes and player state are shared, and point the adapter at it so
                    // rows show the live list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The launch track plays only if the player is stopped, or paused on another
                // playlist; either way the request is dropped afterwards so a later reconnect
                // doesn't replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    // Unlike the track request above, a pending start of track 0 is not held back
                    // by the player's state here.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Icons follow the stored preferences, since getShuffleMode and getRepeatMode read
            // preferences before the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

    /**
     * True when the service's playlist is the same playlist as the one shown, whatever the
     * playback state, and false when the service or the playlist field is null. Receivers and
     * controls use it to ignore a player that is busy with another playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Connection to the cache service: on connect it selects the shared cache file and then passes
     * this activity's own cache file to mergeAndDeleteCache, so the current file is chosen before
     * the merge is requested.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio41100_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Disconnection clears the bound flag, so the next onStart starts and binds the cache
            // service again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player's
     * state, off the UI thread, and reports whether anything changed. activity must be assigned
     * before execute(), since doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio41100 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updateInterface = false;
            boolean isCurrentList = false;
            // An empty item stands in when this playlist isn't the one playing, so isSameItem has
            // something to compare and no row counts as current.
            AudioItem currentItem = AudioItem.empty();
            int i;
            int numItems;
            AudioCacheService service;
            // If keepAudio is false, exists below stays false, so every saved flag is cleared and
            // every DOWNLOADED item drops back to READY.
            boolean keepAudio = CacheSettings.isEnabled();
            boolean keepMetadata = CacheSettings.isAutoDownloadEnabled();

            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false, so no redraw follows.
            if (activity.playlist != null && activity.cacheService != null) {
                // With a player reference the loop also reconciles playback marks and queued
                // downloads; the else branch below does only the disk checks.
                if (activity.audioService != null) {
                    isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrentList) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    numItems = activity.playlist.size();
                    for (i = 0; i < numItems; i++) {
                        // onStop cancels the task; the loop then stops at the next item and the
                        // changes already made to the cache remain.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.source;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            // Items the cache has no entry for skip the disk and mark checks and
                            // only go through the current-item check below.
                            if (activity.cacheService.isLoaded(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                // A saved entry stays saved only if caching is on and its file is
                                // still present; otherwise the saved flag is dropped and the row
                                // redraws.
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (keepAudio) {
                                        exists = ((activity.cacheService != null) && (cacheItem.fileName != null)
                                                && cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getPath(filename))
                                                        .exists());
                                    }
                                    if (!exists) {
                                        activity.cacheService.setSaved(filename, false);
                                        updateInterface = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepAudio) {
                                        exists = ((activity.cacheService != null) && (cacheItem.fileName != null)
                                                && cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getPath(filename))
                                                        .exists());
                                    }
                                    if (exists) {
                                        activity.cacheService.setSaved(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheState.READY);
                                    }
                                    updateInterface = true;
                                }
                                CacheState status = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started here.
                                if (keepMetadata && (status == CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.source);
                                        }
                                    }
                                } else if (((status == CacheState.PLAYING) ||
                                        (status == CacheState.STREAMING)) &&
                                        !(isCurrentList && isCurrentItem)) {
                                    activity.cacheService.setStatus(filename, CacheState.STOPPED);
                                    updateInterface = true;
                                }
                            }
                            // The current item takes its mark from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // the mark as it is.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(filename,
                                                CacheState.PLAYING);
                                    }
                                    updateInterface = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename,
                                            CacheState.PAUSED);
                                    updateInterface = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player reference: only the saved and DOWNLOADED checks run, and no queued
                    // download is started.
                    numItems = activity.playlist.size();
                    for (i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.source;
                            if (activity.cacheService.isLoaded(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (keepAudio) {
                                        exists = ((activity.cacheService != null) && (cacheItem.fileName != null)
                                                && cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getPath(filename))
                                                        .exists());
                                    }
                                    if (!exists) {
                                        activity.cacheService.setSaved(filename, false);
                                        updateInterface = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepAudio) {
                                        exists = ((activity.cacheService != null) && (cacheItem.fileName != null)
                                                && cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getPath(filename))
                                                        .exists());
                                    }
                                    if (exists) {
                                        activity.cacheService.setSaved(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheState.READY);
                                    }
                                    updateInterface = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                service = activity.cacheService;
            }

            // True when any entry was changed, which tells onPostExecute to redraw.
            return new Boolean(updateInterface);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows redraw only when the task finished without being cancelled and reported a
            // change.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /* Toggles the current time view on and off so it blinks while paused. */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so two ticks make one on-off
            // cycle; the tick rate belongs to BlinkTimer.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41100_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers any receiver.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio41100_activity_title);

        // The controls bar is inflated into the stub; NO_ID keeps the id set inside the
        // music_controls layout instead of replacing it, and the stub is hidden if inflate returns
        // null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because updatePlayButtons swaps their visibility on every
        // state change; the other buttons are only wired to onClick.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler must exist in the content view, as it is dereferenced here without a check;
        // setHasFixedSize tells it that adapter changes don't alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the restored state had the info dialog showing or an info load pending; it
        // makes the playlist load below ask for a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Restore mirrors onSaveInstanceState key by key; a key missing from the bundle yields
            // null, false, 0 or the -1 defaults given here.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status line is written back to the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            permissionRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra is honoured only on a fresh start, so a rotation doesn't restart the
        // track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is already active, its current playlist is shown as-is rather than
        // loaded again.
        if (Audio41100_PlaylistManager.isActive(this)) {
            playlist = Audio41100_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) refreshList();
            // Only a fresh start recomputes expandability; a restored activity keeps the saved
            // value.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio41100_track_types,
                                R.array.Audio41100_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A manager expansion still running gets the refresh action's expanded view back.
            if (Audio41100_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable list: ask the manager for the saved JSON copy with 86,400,000 ms (24
            // hours) as the maximum age, or 0 when the info dialog was showing or loading;
            // PlaylistManagerReceiver picks up the outcome.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio41100_track_types,
                            R.array.Audio41100_track_files);
            if (playlistExpandable) {
                long interval = 86400000;
                refreshNeeded = true;
                if (!showingTrackInfo && !trackInfoPending) {
                    interval = 86400000;
                }
                else {
                    interval = 0;
                }
                loadPlaylist(interval);
            } else {
                // Fixed list: built straight from the four resource arrays, with modes from
                // preferences and this class as owner, and shown at once without a manager round
                // trip.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // The same id string that expandPlaylist gives its placeholder list.
                builder.id = "Audio41100/playlist_351664_214224_41100";
                builder =
                        builder.addTracks(this,
                                R.array.Audio41100_track_files,
                                R.array.Audio41100_track_titles,
                                R.array.Audio41100_track_descriptions,
                                R.array.Audio41100_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int themeColor) {
        int c = 0;
        // -1 derives the tint from the toolbar theme, any other value is used directly; if the
        // theme attribute is missing, the previous primary color stays.
        if (themeColor == -1) {
            c = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (c != 0) {
                this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, c));
            }
        } else {
            this.primaryColor = themeColor;
        }
        // The secondary tint falls back to the primary and is replaced by the theme's inactive
        // color when the attribute exists.
        this.secondaryColor = this.primaryColor;
        c = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (c != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, c), this.primaryColor);
        }

        ImageView icon = null;
        TextView txt = null;

        // Main controls take the primary tint; SRC_IN keeps each icon's shape and replaces its
        // color.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(this.primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(this.primaryColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the primary tint when their mode is active.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyColors(int controlsColor, int themeColor) {
        // -1 leaves the bar's background alone; the theme color goes on to applyThemeColors, where
        // -1 again means look it up from the theme.
        if (controlsColor != -1) {
            this.controlsBackground = controlsColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(
                        this.controlsBackground);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * The lowercased type name plus "_event", which gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read anew on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; bindingPending is set before the call so a repeated onStart before
        // the connection arrives doesn't bind again, and BIND_AUTO_CREATE creates the service if
        // it isn't running.
        if (!playerBound && !bindingPending) {
            bindingPending = true;

            /* Bind the service */
            Intent intent =
                    new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track change and errors, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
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

        // Results from the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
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
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Any cache status, download, delete or load broadcast makes the rows redraw.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Draws the controls from the current service reference, which may be null or left over
        // from an earlier bind until the connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status starts a new expansion
        // and SAVED a reload with the 24-hour maximum age; any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio41100_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long interval = 86400000;
                loadPlaylist(interval);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll row, player state and current index before the activity can be
        // killed.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written back unless the manager is loading or expanding at this
        // moment.
        if (playlistExpandable) {
            if (playlist != null && !Audio41100_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancels reconciliation so it stops working on the cache service once that is unbound
        // below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still pending; both flags are reset so the next onStart
        // binds again.
        if (playerBound || bindingPending) {
            unbindService(playerConnection);
            playerBound = false;
            bindingPending = false;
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

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Drops cached views so the next updateSeekBar and setTrackTitle look them up again; a
        // null trackTitleView also makes updateSeekBar reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears refreshPending.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch, clears the pending item and the service reference, and stops the
        // blink timer before the base class tears down.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }

    private int displayRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a load runs; its presence on restore marks the
        // load as pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it shows; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", permissionRequestCode);
        outState.putInt("PendingPermissionTrack", pendingTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        /* Ask the playlist manager to expand the playlist and save it afterwards. */
        Intent service =
                new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio41100_PlaylistManager.class);
        // An empty placeholder with this list's id, modes and owner becomes the manager's current
        // playlist; the resource ids below tell the manager where the tracks come from, and the
        // expanded list is read back through getCurrentPlaylist on PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Audio41100/playlist_351664_214224_41100";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio41100_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41100_track_files);
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41100_track_titles);
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41100_track_descriptions);
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41100_track_types);
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41100_playlist.json");
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        // The refresh action stays expanded until the expanded or error broadcast collapses it.
        showRefreshAction();
    }

    private void refreshList() {
        // Nothing can be shown before onCreate has set up the recycler.
        if (recyclerView == null) return;
        // The adapter is created once with this activity as its listeners; later calls only swap
        // its playlist, so row views are rebound rather than rebuilt.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter mAdapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio41100);
            recyclerView.setAdapter(mAdapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row savePosition stored in this activity's own preferences, 0 when
        // none was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same auto-play rule as onServiceConnected, whichever runs first with both service and
        // playlist present; here the pending start of track 0 is also held back unless the player
        // is stopped or paused on another list.
        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentList =
                        !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean differentList =
                        !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) return;
        playTrack(position);
        eventName();
        getString(R.string.Audio41100_activity_title);
        Analytics.logEvent("Audio",
                "Play",
                "Audio41100");
    }

    private void playTrack(int track) {
        // The local list's index moves first; the same list is handed to the service below and the
        // index is also sent as TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // A row the adapter can't supply an item for starts nothing.
        PlaylistAdapter adapter =
                ((PlaylistAdapter) recyclerView.getAdapter());
        Object item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null) {
            // Without a service reference the request is dropped; rebinding happens only when a
            // reference exists but the bind has been released.
            if (audioService != null) {
                // Starts the track from its beginning rather than resuming a stored position.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", track);
                // startService keeps the player running beyond this activity's binding.
                startService(intent);
                // Forces the next updateSeekBar to reload the title from the service.
                trackTitleView = null;
                // An unbound service is bound again with the same intent; otherwise the controls
                // are refreshed now.
                if (!playerBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE; the two mode getters read them
     * before any other source.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list, the icon and the preferences in that order;
     * commit writes synchronously, so the next getRepeatMode sees the new value. Menu paths pass
     * null text and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both the local and the service playlist and shuffles them when turning
     * shuffle on; SEQUENTIAL only changes the mode and leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            /* Shuffle the service playlist too, unless it is the
             * playlist that was just shuffled above.
             */
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled on its own only when hasSameItems reports it differs
            // from the local list; a list with the same items, such as the instance adopted in
            // onServiceConnected and shuffled just above, is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !servicePlaylist.hasSameItems(playlist) :
                            true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preferences win: the stored name, OFF by default, goes through valueOf, which throws
     * IllegalArgumentException for a name that isn't a constant. The playlist, service and OFF
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String code =
                    preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(code);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String code =
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(code);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playlist's player state and
     * current index when a playlist exists.
     */
    private void savePosition() {
        if (layoutManager == null) return;

        int position =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back for an empty list or when no row fits entirely on screen; 0 is
        // stored instead.
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                int currentTrack = -1;
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share shows as a toolbar action with its icon when enabled and is removed from the menu
        // otherwise.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded; an expanded view requested before the
        // menu existed is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its common items and supplies the return value.
        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry for the stored shuffle mode: SEQUENTIAL marks the off entry, any
        // other mode the on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item =
                        submenu
                                .findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Repeat entry: ONE_TRACK and ALL_TRACKS map to their own entries, OFF and any
                // other value to the off entry.
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(menuId);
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
        int itemId = item.getItemId();
        switch (itemId) {
            // Refresh saves the scroll row, starts a new expansion and logs the event twice, once
            // with this screen's label and once without a label.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio41100_activity_title);
                Analytics.logEvent("Audio",
                                "Refresh",
                                "Audio41100");
                Analytics.logEvent("Audio",
                                "Refresh",
                                null);
                handled = true;
                break;
            // Reports that there is no current track without consulting the player.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle entries leave handled false, so the base class also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            // Repeat entries need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String message = "";
                // Share text from the player: its now-playing title wrapped in listening_to unless
                // that title is the no-track placeholder, then the source for URL items; with
                // title T this gives listening_to(T), a space and the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message =
                                    getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                // Still empty: fall back to the formatted default title.
                if (message.length() == 0) {
                    message =
                            getString(R.string.listening_to,
                                    NowPlayingFormatter
                                            .getTitle(this, languageIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop goes to the service whichever playlist it holds.
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent = null;
        // Play hands the shown list to the service and starts its current index, or 0 without a
        // list; unlike playTrack it leaves the resume flag as the service has it.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                eventName();
                getString(R.string.Audio41100_activity_title);
                Analytics.logEvent("Audio",
                                "Play",
                                "Audio41100");
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whatever it is playing.
            if (audioService != null) {
                intent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When this list is in the service, the service receives its previous or next action;
            // otherwise playlist.previous() or next(MANUAL) is applied to the local list and the
            // rows redraw, with nothing sent to the player.
            if (isPlaylistPlaying()) {
                intent =
                        new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent =
                        new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, each
            // with its own toast.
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

    /**
     * Mirrors player broadcasts into the controls, ignoring all of them while the service holds
     * another playlist or either reference is null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            } else {
                if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateName =
                            intent
                                    .getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                    intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
                            0);
                    // The state travels as its constant's name and is turned back into the enum
                    // here.
                    PlaybackState state =
                            PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the blink, and
                        // rewinds the seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(
                                        audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            hideTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // starts the one-second progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            hideTimeBlink();
                            break;
                        // Paused shows the play button and starts the time blinking.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        case Stopped:
                            // onStop may have nulled the seek bar, so it is looked up again before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            hideTimeBlink();
                            // The title is blanked unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Each state change redraws the rows so the current row shows its new state.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Position updates are dropped while no seek bar is cached, as after onStop.
                    if (seekBar != null) {
                        int progress =
                                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(progress);
                        setCurrentTime(
                                TimeFormatter.format(progress));
                    }
                } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text =
                            intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder; with a stopped player, other
                    // text blanks the title unless it already shows that placeholder.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // Don't need to do anything.
                } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                    // A player error message replaces the title line.
                    String errorMessage =
                            intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws all rows, as any row's cache mark may have changed.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /* Hands the new playlist to the audio service, keeping the current track if it is in both lists. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing to do without a service reference or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // A service with no list skips the matching below and just receives the new one.
            if (current != null) {
                Playlist.validate();
                // Callers assign the playlist field to newPlaylist first, so this compares the
                // service's list with the new one; an identical list needs no index matching.
                if (!current.isIdenticalTo(playlist)) {
                    // A different playlist in the service keeps playing and the service is left
                    // untouched.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the playing item in the new list: the old index is kept when it still
                    // names the service's current item in the old list, otherwise the item is
                    // searched with indexOf and then by source, giving -1 when absent. For
                    // example, if the playing item now sits at row 6 and the old index no longer
                    // matches it, indexOf yields 6.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index outside the new list leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service had a list that wasn't a different playlist: the
                // new list inherits the player's state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The new list replaces the service's, with the start position reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to manager results: a loaded or expanded list replaces the shown one and is synced to
     * the player, a failed load starts an expansion, and an expansion error collapses the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: true when the service has no list or holds the same
                // playlist as the one being replaced.
                boolean resetProgress =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio41100_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Sync and redraw come before saving, so the saved copy carries the preference
                    // modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // The service is then handed the new list again from position 0.
                    if (resetProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused track of this list gets its blink back.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlayerState() == PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for a loaded list but without saving, since the expand request
                // already asked the manager to save afterwards.
                boolean resetProgress =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio41100_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (resetProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh action collapses once expansion ends, even when no list came back.
                hideRefreshAction();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // this doesn't need any handling.
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // This local statusText shadows the field, so the title line is untouched; its
                // value is the name of a PlaylistStatus constant.
                String statusText =
                        intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);
                    // Only an expansion error needs UI work, collapsing the refresh action; save
                    // and load errors take no action here.
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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

    private boolean canWriteSettings() {
        // On API 23 and later the system write-settings grant is checked; earlier versions have no
        // such runtime check and true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(Audio41100.this) :
                true;
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int info) {
        // info is the row index; an invalid row gets no header or entries from here.
        if ((playlist == null) || !playlist.isValidIndex(info)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(info);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Each entry's item id is the row index and its group id selects the action, which
            // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm,
            // 4 share.
            menu.add(6, info, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio.
        if (ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, info, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, info, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, info, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, info, 0,
                    R.string.audio_context_menu_share);
        }

        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service an empty cache item is used, so the two download
            // entries are offered.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.source) : CacheItem.empty();
            if (cacheItem.saved) {
                menu.add(19, info, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, info, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, info, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, info, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int rowIndex = item.getItemId();
        // -1 is not a row and goes straight to the base class.
        if (rowIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // The group id picks the action and the item id gives the row.
        switch (item.getGroupId()) {
            // Sound entries first need the system write-settings grant; with it the
            // storage-permission step follows, without it the settings screen is offered. The item
            // counts as processed even when the entry's switch is off.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, rowIndex);
                    } else {
                        requestWriteSettingsPermission(1, rowIndex);
                    }
                }
                processed = true;
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, rowIndex);
                    } else {
                        requestWriteSettingsPermission(2, rowIndex);
                    }
                }
                processed = true;
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, rowIndex);
                    } else {
                        requestWriteSettingsPermission(3, rowIndex);
                    }
                }
                processed = true;
                break;
            // Share describes the row's item, falling back to the formatted default title, and
            // shows a toast when the list or the item is missing.
            case 4:
                if (shareMenuEnabled) {
                    String subjectMessage = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            subjectMessage = describeItem(audioItem);
                            if (subjectMessage.length() == 0) {
                                subjectMessage =
                                        getString(R.string.listening_to,
                                                NowPlayingFormatter
                                                        .getTitle(this, languageIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    subjectMessage);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                processed = true;
                break;
            // Track info: remember the item and show the progress dialog; onPrepareDialog then
            // starts the fetch that matches the item's kind.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem =
                                audioItem;
                        showDialog(3);
                    }
                }
                processed = true;
                break;
            }
            // Download and play: for remote, non-live items, a play intent for this row is wrapped
            // in a PendingIntent that is handed to the cache with the download.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        boolean isRemote = audioItem.isDownloadable();
                        if (isRemote) {
                            boolean isStream =
                                    audioItem.type.isLiveStream();
                            if (!isStream) {
                                // Separate request codes keep the play and reload PendingIntents
                                // distinct, since PendingIntents whose intents differ only in
                                // extras would otherwise match.
                                int requestCode =
                                        RequestCodes.next();
                                // Both are immutable, as Android 12 and later require a mutability
                                // flag.
                                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                                Playlist list = playlist;
                                String title = audioItem.title;
                                intent =
                                        new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                intent.putExtra(
                                        "com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                                        rowIndex);
                                intent.putExtra(
                                        "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
                                        0);
                                // The playlist id, the manager's action prefix, the title when
                                // present and a PendingIntent that loads the saved JSON playlist
                                // through the manager travel with the play intent.
                                if (list != null) {
                                    intent
                                            .putExtra(
                                                    "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                                    list.id);
                                }
                                intent
                                        .putExtra(
                                                "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio41100_PlaylistManager
                                                        .getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent
                                            .putExtra(
                                                    "com.example.dev18.hebrewaudiobible.extra.TITLE",
                                                    title);
                                }
                                Intent loadIntent =
                                        Audio41100_PlaylistManager
                                                .createLoadIntent(this,
                                                        "Audio41100_playlist.json");
                                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent
                                                .getService(this,
                                                        RequestCodes.next(),
                                                        loadIntent,
                                                        flags));
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode,
                                                intent, flags);
                                if (pendingIntent != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                                    // PendingIntent to the service.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.source, false, true,
                                                pendingIntent);
                                    } else {
                                        intent =
                                                new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getString(R.string.Audio41100_activity_title);
                                    Analytics.logEvent("Audio",
                                                    "Play",
                                                    "Audio41100");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                processed = true;
                break;
            }
            // Download only: the bound service downloads at once, or a DOWNLOAD intent with
            // AUTOPLAY false goes to the service.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        boolean isRemote = audioItem.isDownloadable();
                        if (isRemote) {
                            boolean isStream =
                                    audioItem.type.isLiveStream();
                            if (!isStream) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.source);
                                } else {
                                    intent =
                                            new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                processed = true;
                break;
            }
            // Cancelling needs the bound service; without it nothing is sent.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.source);
                        }
                    }
                }
                processed = true;
                break;
            // Groups 14 and 15 both play the row and log a Play event.
            case 14:
                playTrack(rowIndex);
                eventName();
                getString(R.string.Audio41100_activity_title);
                Analytics.logEvent("Audio",
                                "Play",
                                "Audio41100");
                processed = true;
                break;
            case 15:
                playTrack(rowIndex);
                eventName();
                getString(R.string.Audio41100_activity_title);
                Analytics.logEvent("Audio",
                                "Play",
                                "Audio41100");
                processed = true;
                break;
            // Pause, stop and restart act only when the row is the current track of the playlist
            // the service holds; each resets the start position and turns resume off first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack =
                            playlist.isCurrentIndex(rowIndex);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                processed = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack =
                            playlist.isCurrentIndex(rowIndex);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                processed = true;
                break;
            // Restart: the current track seeks to 0 and its stored position is reset; any other
            // row only has its stored position reset, which needs the cache service. Rows redraw
            // when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean shouldUpdate = false;
                    boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack =
                            playlist.isCurrentIndex(rowIndex);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        shouldUpdate = true;
                        if (cacheService != null) {
                            cacheService
                                    .setPlaybackPosition(playlist.getSource(rowIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService
                                    .setPlaybackPosition(playlist.getSource(rowIndex), 0);
                            shouldUpdate = true;
                        }
                    }
                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                processed = true;
                break;
            }
            // Deletes the cached file through the bound service, or by a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(rowIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(track.source);
                        } else {
                            intent =
                                    new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
                            startService(intent);
                        }
                    }
                }
                processed = true;
                break;
        }
        // Groups not handled above go to the base class.
        if (!processed) {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    private void requestRingtonePermission(int ringtoneType, int rowIndex) {
        // Type and row are stored first, so a permission result, a dialog answer or a restored
        // activity can finish or clear the request.
        permissionRequestCode = ringtoneType;
        pendingTrack = rowIndex;
        // Without storage permission, either explain first and request on OK, or request directly;
        // the request code is the menu group, which onRequestPermissionsResult maps back to a
        // sound type.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK asks for the permission; the cancel button, any other
                                    // button and dismissal all clear the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio41100.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrack = -1;
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneType);
            }
        } else {
            // Permission held: map the menu group to the RingtoneManager type, 1 to TYPE_RINGTONE
            // (1), 2 to TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4), then clear the request.
            switch (ringtoneType) {
                case 1:
                    setAsSound(rowIndex, 1);
                    break;
                case 2:
                    setAsSound(rowIndex, 2);
                    break;
                case 3:
                    setAsSound(rowIndex, 4);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrack = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument; the
        // cancel listener covers back presses and touches outside the dialog.
        Dialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the menu groups set by requestRingtonePermission; a grant sets the
        // stored row with the mapped type, while a denial or an empty result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        // Whatever the result, the pending request is cleared afterwards.
        permissionRequestCode = -1;
        pendingTrack = -1;
    }

    private void requestWriteSettingsPermission(int soundType, int rowIndex) {
        permissionRequestCode = soundType;
        pendingTrack = rowIndex;
        // On OK the system write-settings screen opens with request code 50, so onActivityResult
        // can resume the request; the other buttons and dismissal clear it.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri
                                        .parse("package:com.exampledev.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Root of the track-info dialog, set when onCreateDialog builds dialog 2; null before that.
     */
    private View trackInfoView;

    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The fetch is over, so the task and pending item are cleared at once, before the posted
        // update runs.
        infoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            // Update the track info fields and show the dialog on the handler's thread.
            handler.post(new Runnable() {
                public void run() {
                    // Closes the progress dialog before the result is shown.
                    removeDialog(3);
                    String lineSeparator =
                            System.getProperty("line.separator");
                    // With stream metadata, the title gets the current song after a blank line,
                    // and the status block lists online state, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (metadata != null && metadata != StreamMetadata
                            .empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + lineSeparator
                                            + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        builder
                                .append(
                                        getString((metadata.streamStatus == 0) ?
                                                R.string.metadata_status_offline :
                                                R.string.metadata_status_online))
                                .append(lineSeparator)
                                .append(
                                        getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners))
                                .append(lineSeparator)
                                .append(
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                metadata.peakListeners))
                                .append(lineSeparator)
                                .append(
                                        getString(
                                                R.string.metadata_max_listeners,
                                                metadata.maxListeners))
                                .append(lineSeparator)
                                .append(
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        // Without metadata only the item's title shows and the status block is
                        // empty.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which fills the views from these
                    // fields.
                    showDialog(2);
                    // The analytics label depends on whether the source differs from the last
                    // failed fetch.
                    String ruleOutReason = "Error";
                    if (isNewInfo(item.source)) {
                        ruleOutReason = "Valid 7.html";
                    } else {
                        ruleOutReason = "Invalid 7.html";
                    }
                    Analytics
                            .logEvent("Audio",
                                            "Show Track Info",
                                            ruleOutReason);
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
        // Writing the tags onto the item lets describeItem include them: title T with artist R and
        // year Y shares as "T (R, Y)".
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        // Clearing both marks the fetch as finished, so a later save no longer records it as
        // pending.
        infoLoadTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing.
     */
    void refreshTrackInfoViews() {
        TextView textView = null;
        View headingView = null;
        View lineView = null;
        ScrollView scrollView = null;
        // Nothing to fill until dialog 2 has been created and is meant to be showing.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        textView =
                (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            // An empty title shows the no-title text instead.
            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                textView.setText(getString(R.string.track_has_no_title));
            } else {
                textView.setText(trackInfoTitle);
            }
        }

        // Each optional section below shows its heading, rule and text only when its field is
        // non-empty, and hides all three otherwise.
        headingView =
                trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView =
                (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        headingView =
                trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView =
                (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        headingView =
                trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView =
                (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        headingView =
                trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView =
                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        headingView =
                trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView =
                (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // The saved scroll offset is applied in a posted runnable, so it runs after the
                // new text is laid out; it is restored only when the description section is shown.
                scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    final ScrollView finalView = scrollView;
                    scrollView.post(new Runnable() {
                        public void run() {
                            finalView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

    }

    private boolean isNewInfo(String iUrl) {
        // A null source counts as not new; any other source is new unless it equals the last
        // failed stream.
        return (iUrl != null) && !iUrl.equals(lastInfoUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs: each id is built once and reused, with onPrepareDialog refreshing it
        // before every show.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated root is kept so refreshTrackInfoViews and onSaveInstanceState can
                // reach its children.
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(
                                        R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {

                                            public void onClick(DialogInterface dialog,
                                                                int which)
                                            {
                                                // Closing the dialog clears showingTrackInfo, so a
                                                // recreated activity doesn't reopen it.
                                                showingTrackInfo = false;
                                            }
                                        }).setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }).create();
                break;
            case 3:
                // Indeterminate progress shown while info loads; cancelling it stops a running
                // fetch, clears the pending item and removes the dialog.
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshTrackInfoViews();
        } else if (id == 3) {
            // Dialog 3 picks the loader from the pending item: live streams use MetadataFetchTask
            // unless the source matches the last failed fetch, assets use AssetInfoTask, and other
            // sources use FileInfoTask.
            AudioItem itemToLoad = pendingItem;

            if (itemToLoad != null) {
                boolean isStream = itemToLoad.type.isLiveStream();
                if (isStream) {
                    boolean fetchInfo = isNewInfo(itemToLoad.source);

                    // New stream source: fetch its status; TrackInfoLoadCallback then shows the
                    // result or records the failure.
                    if (fetchInfo) {
                        pendingItem = itemToLoad;
                        MetadataFetchTask.ResultListener listener =
                                new TrackInfoLoadCallback(this, itemToLoad);
                        MetadataFetchTask task =
                                new MetadataFetchTask(listener);
                        infoLoadTask = task;
                        task.execute(itemToLoad.source);
                    } else {
                        // Known failing source: show plain info without fetching.
                        showTrackInfo(itemToLoad,
                                StreamMetadata.empty());
                    }
                } else {
                    pendingItem = itemToLoad;
                    MetadataCallback listener =
                            new TrackInfoMetadataCallback(this, itemToLoad);
                    if (itemToLoad.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoLoadTask = task;
                        try {
                            String rawFileName = itemToLoad.source;
                            // Asset paths are prefixed with the playlist's folder when it is set:
                            // folder f and source a.mp3 open f/a.mp3, while an empty or null
                            // folder opens a.mp3.
                            String musicFolder = playlist != null ? playlist.folder : null;
                            String relativePath = (musicFolder != null &&
                                    !"".equals(musicFolder)) ?
                                    musicFolder + "/" + rawFileName :
                                    rawFileName;
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(relativePath);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                final AudioItem imItem = itemToLoad;
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(Audio41100.this,
                                                getString(R.string.error_getting_track_info,
                                                        imItem.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other source is read by FileInfoTask from its source string.
                        FileInfoTask task =
                                new FileInfoTask(listener);
                        infoLoadTask = task;
                        task.execute(itemToLoad.source);
                    }
                }
            } else {
                // With no item to load, the progress dialog is removed and an error is shown.
                if (handler != null) {
                    handler.post(new TrackInfoFailureRunnable(this));
                }
                Analytics
                        .logEvent("Audio",
                                        "Show Track Info",
                                        "Error (AudioItem null)");
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. With the
        // grant, a stored request continues to the storage-permission step; without it the request
        // is dropped.
        if (requestCode == 50) {
            boolean canSet =
                    canWriteSettings();
            if (canSet) {
                if ((permissionRequestCode != -1) && (pendingTrack != -1)) {
                    requestRingtonePermission(
                            permissionRequestCode, pendingTrack);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have phone service.
        return (manager != null) ?
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE :
                true;
    }

    /**
     * offset is a row index and type a RingtoneManager type. It checks for mounted storage, a
     * playlist, a valid row and a non-live item, and a ringtone also needs phone service; then
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int offset, int type) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                AudioItem itemToSet = null;
                if (playlist.isValidIndex(offset)) {
                    itemToSet = playlist.getItem(offset);
                }
                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && (type == 1)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent =
                            new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM",
                            itemToSet);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three RingtoneManager types; any other value throws IllegalArgumentException, so
     * callers pass only 1, 2 or 4.
     */
    private String soundTypeName(int type) {
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Formats a share line. With title T, album A, artist R and year Y it gives "T (A, R, Y)";
     * without an album, "T (R, Y)"; with none of them, just "T". Web links append the uri. An item
     * without a title uses its uri. A non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasArtist = (artist != null &&
                        artist.length() > 0);
                boolean hasYear =
                        (year != null && year.length() > 0);
                // The parentheses are added only when at least one tag is present; album leads,
                // then artist, then year, joined by commas.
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
                    } else if (hasArtist) {
                        title +=
                                artist;
                        if (hasYear) {
                            title +=
                                    ", " + year;
                        }
                    } else if (hasYear) {
                        title +=
                                year;
                    }
                    title +=
                            ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.source;
                }
                message = title;

            } else {
                // With no title the source stands alone, and a URL item's source is not appended a
                // second time.
                String filename = item.source;
                if (filename != null &&
                        filename.length() > 0) {
                    message =
                            item.source;
                }
            }
        }
        // An empty message stays empty so callers can test its length and fall back.
        message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
        return message;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshPending makes
     * onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        refreshPending = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, which restores it after onStop nulled it.
        seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playlistPlaying = isPlaylistPlaying();
            // No service or another playlist: disable seeking, zero the bar and both times, show
            // play and the no-track title, stop the blink and redraw the rows.
            if (audioService == null || !playlistPlaying) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // With a loaded track the bar's maximum is the duration, and progress uses the
                // same units from getCurrentPosition.
                boolean trackLoaded = audioService.hasTrack();
                if (trackLoaded) {
                    int maxValue = audioService.getDuration();
                    seekBar.setMax(maxValue);
                    // The title is reloaded only when the view isn't cached or the status shows
                    // the no-track text, so an error or stream title isn't overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int progressValue =
                            audioService.getCurrentPosition();
                    // -1 from the service means no position or duration is known; the bar and
                    // labels show zero instead.
                    if (progressValue != -1) {
                        seekBar.setProgress(progressValue);
                        setCurrentTime(
                                TimeFormatter.format(progressValue));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater is scheduled one second out and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; a user drag seeks only when this playlist
                // is in the service, while the time label follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(
                                        TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons follow the player's playing flag.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as the maximum age;
     * the outcome arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent service =
                new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.action.LOAD", null, this,
                        Audio41100_PlaylistManager.class);
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41100_playlist.json");
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(service);
    }

    /**
     * Makes this list the manager's current one before sending SAVE, so the save acts on this
     * instance.
     */
    private void savePlaylist() {
        Intent service =
                new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41100.PlaylistManager.action.SAVE", null, this,
                        Audio41100_PlaylistManager.class);
        service.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41100_playlist.json");
        Audio41100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * The argument says the player is playing, and it counts only when the service holds this
     * playlist. Exactly one of the two buttons is visible: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean fromPlayerState) {
        boolean isPlaying =
                (fromPlayerState && isPlaylistPlaying());
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the bar and time label to the player's position every second while it plays;
     * rescheduling stops once playback stops, the seek bar is nulled or the service reference is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position =
                            audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(
                                TimeFormatter.format(position));
                    } else {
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
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the secondary tint; SHUFFLE
     * keeps the current image and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both of those in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this one, so the primary tint is what
                    // shows.
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty text shows nothing; otherwise the shared toast gets the new text and is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String statusText;
    /**
     * statusText is kept even when no title view exists, since the receivers and updateSeekBar
     * compare against it and onSaveInstanceState stores it.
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

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stopping the timer can leave the time hidden mid-blink, so it is made visible again; nothing
     * happens before the view is cached.
     */
    private void hideTimeBlink() {
        if (blinkHandler != null &&
                currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static nested callback that holds the activity explicitly and routes a stream fetch result
     * back to it.
     */
    static final class TrackInfoLoadCallback implements MetadataFetchTask.ResultListener {
        final Audio41100 audio;
        final AudioItem item;

        TrackInfoLoadCallback(Audio41100 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onSuccess(StreamMetadata result) {
            audio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int cause) {
            // Only these two causes record the source, so isNewInfo skips fetching it next time;
            // other errors leave it open to another try.
            if (cause == MetadataFetchTask.ERROR_NOT_SHOUTCAST || cause == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
                audio.lastInfoUrl = url;
            }
        }
    }

    /**
     * Receives file or asset tags and fills the track-info fields from them before opening the
     * info dialog.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audio41100 audio;
        final AudioItem item;

        TrackInfoMetadataCallback(Audio41100 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            // The fields are cleared before they change and the views refreshed afterwards.
            audio.removeDialog(3);
            audio.clearTrackInfo();
            // And update track info
            audio.trackInfoTitle = item.title;
            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            // Stores the tags on the item and ends the fetch before the dialog opens.
            audio.applyTrackInfo();

            audio.showingTrackInfo = true;
            // When dialog 2 doesn't exist yet this returns early, and onPrepareDialog fills the
            // views during showDialog.
            audio.refreshTrackInfoViews();

            audio.showDialog(2);

            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted through the handler when the progress dialog has no item to load: it closes that
     * dialog and shows an error toast.
     */
    final class TrackInfoFailureRunnable implements Runnable {
        final Audio41100 audio;

        TrackInfoFailureRunnable(Audio41100 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
