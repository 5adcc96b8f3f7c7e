/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and hands the real work to three services: AudioService plays, AudioCacheService
 * downloads and tracks each track's cache state, and Audio239895_PlaylistManager loads, expands
 * and saves the list. The two bound services are bound in onStart and unbound in onStop, and local
 * broadcast receivers registered in the same window carry their state changes back to the controls
 * and rows. The playlist field is the shared state: it is built here or taken from the manager,
 * swapped for the service's own object when both describe the same list, and stamped with the
 * shuffle and repeat modes kept in shared preferences. A row's context menu uses group ids to pick
 * per-track actions: sharing, track info through a progress dialog and background fetch, setting
 * the track as a system sound behind two permission steps, and queueing, cancelling or deleting a
 * download.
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

import java.io.File;
import java.io.IOException;

/**
 * Takes the control buttons' clicks itself and passes itself to PlaylistAdapter, which calls back
 * populateContextMenu to fill a row's context menu and onTrackSelected when a row is chosen.
 */
public class Audio239895 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so one state object is shared by every instance and survives the activity being
     * recreated; checkActivityState checks it with the argument "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Set by applyColors only when a colour other than -1 arrives; otherwise the controls keep the
     * background from their layout.
     */
    private int controlsBackgroundColor;

    // --------------------------------------------------------------------------------------------
    //     Service Receivers
    // --------------------------------------------------------------------------------------------
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled again in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Identifies this screen's kind to the base activity as "Audio".
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * The class list comes from the string array resource activity_000_classes.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means no controls colour was configured, so the background is left alone; the tint goes
     * on to applyToolbarColors, where -1 likewise means the theme's toolbar colours choose the
     * accent.
     */
    @Override
    protected final void applyColors(int Audio239895Color, int tintColor) {
        if (Audio239895Color != -1) {
            controlsBackgroundColor = Audio239895Color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColors(tintColor);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239895_activity_title);
    }

    /**
     * Inflates audio_main, which supplies the recycler, the ad container and the ViewStub for the
     * controls looked up in onCreate.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons and recycler,
     * restore saved UI state, obtain the playlist by one of three paths, then set the volume
     * stream, ad and colours. The playlist paths read restored flags such as showingTrackInfo and
     * playlistIsExpandable, which is why restoring comes before them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart, which always follows onCreate, registers every receiver
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239895_activity_title);

        // The controls arrive through a ViewStub; with setInflatedId(View.NO_ID) the inflated root
        // keeps the id given in music_controls instead of taking the stub's id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }

        // play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the other buttons only need this activity as their click listener, and any button
        // missing from the layout is skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Unlike the buttons, the recycler is used without a null check, so audio_main has to
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // restoringTrackInfo ends up true when the info dialog was showing or a fetch was running
        // at save time; it then makes the playlist load below ask for a maximum age of 0 instead
        // of 86400000.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the "nothing pending" value for both, the same value the permission flow
            // writes back when it ends.
            pendingMediaType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        else restoringTrackInfo = false;

        // An AutoPlayTrack extra names a track index to start once both the service and the
        // playlist exist; -1 means none. Whichever of onServiceConnected and
        // refreshPlaylistAdapter first finds both ready decides whether to play it and resets it
        // to -1 either way.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is not active, the list is set up here. An expandable list
        // becomes a load request whose result arrives through PlaylistManagerReceiver. A fixed
        // list is built directly from the resource arrays. When the manager is active, its
        // current list is shown and a new one arrives by broadcast.
        if (!Audio239895_PlaylistManager.isActive(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239895_track_types,
                    R.array.Audio239895_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // On a fresh start the manager may reuse a saved list no older than 86400000, the
                // value sent as MAX_AGE_MILLISECS; while the info dialog is showing or being
                // restored, 0 is sent instead. The answer is PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylistAfter(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed list needs no manager: the four resource arrays are read straight into a
                // playlist carrying the same id string that expandPlaylist uses, its modes come
                // from the saved preferences, and the adapter is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio239895/playlist_351664_214224_239895";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio239895_track_files,
                        R.array.Audio239895_track_titles,
                        R.array.Audio239895_track_descriptions,
                        R.array.Audio239895_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name serves as the playlist's owner class.
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager's list may still be null here; the adapter is then created later, when
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED calls refreshPlaylistAdapter.
            playlist = Audio239895_PlaylistManager.getPlaylist();
            if (playlist != null) refreshPlaylistAdapter();
            // On recreation both flags were restored from the bundle, so they are recomputed from
            // the resources only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio239895_track_types, R.array.Audio239895_track_files);
            }
            // A load or expansion still running in the manager keeps the refresh spinner going; if
            // the menu isn't built yet, startRefreshAnimation only records the request.
            if (Audio239895_PlaylistManager.isLoadingOrExpanding(this)) startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 makes applyToolbarColors take the accent from the theme's toolbar colours.
        applyToolbarColors(-1);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // --------------------------------------------------------------------------------------------
    //     Service Objects
    // --------------------------------------------------------------------------------------------
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; bindPending turns true as soon as
     * bindService is requested, so onStart doesn't bind a second time while a connection is still
     * on its way. onStop clears both.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * Stays null until the cache connection arrives, so every use checks it and several context
     * actions fall back to sending intents to the cache service instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    // --------------------------------------------------------------------------------------------
    //     AsyncTask
    // --------------------------------------------------------------------------------------------
    private CacheSyncTask cacheSyncTask;
    /**
     * Reconciles each track's cache entry with the files on disk and with the audio service's
     * playback, off the UI thread, and reports whether any row needs redrawing. The activity field
     * has to be set before execute, since doInBackground reads the activity's playlist and
     * services through it. onStop cancels the task, and the loops check isCancelled before each
     * track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239895 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshList = false;

            // Without a playlist and a cache service there is nothing to reconcile, so the result
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, existsInCache below always stays false. Saved items are
                // then unmarked, and downloaded items are reset to READY. An empty or null cache
                // path has the same effect.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isSamePlaylist decides whether the service's list is this one.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (playingPlaylist) currentTrack = activity.audioService.getCurrentItem();
                    else currentTrack = AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.source;
                            CacheItem.CacheState cacheState;

                            boolean currentTrackMatch = track.isSameItem(currentTrack);

                            // isLoaded is asked first because getItem is consulted only for urls
                            // the cache service already knows.
                            boolean itemInCache = activity.audioCacheService.isLoaded(url);

                            if (itemInCache) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.saved) {
                                    // If saved, is the file still in the cache?
                                    boolean existsInCache = false;
                                    // Presence is judged by the file at the cache service's
                                    // getPath for this url, not by fileName itself, which only has
                                    // to be non-empty.
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getPath(url));
                                        if (cacheFile.exists()) existsInCache = true;
                                    }

                                    // A saved item whose file is gone is unmarked, so its row
                                    // stops showing it as downloaded.
                                    if (!existsInCache) {
                                        activity.audioCacheService.setSaved(url, false);
                                        refreshList = true;
                                    }
                                }
                                else {
                                    // An unsaved DOWNLOADED item is promoted to saved if its file
                                    // exists, and reset to READY otherwise. Either way the list is
                                    // redrawn.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean existsInCache = false;

                                        if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getPath(url));
                                            if (cacheFile.exists()) existsInCache = true;
                                        }

                                        if (existsInCache) activity.audioCacheService.setSaved(url, true);
                                        else activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);

                                        refreshList = true;
                                    }
                                }

                                cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED track that is downloadable and
                                // not a live stream is handed to download; other QUEUED items stay
                                // as they are.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.source);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current item in this list is left from earlier
                                    // playback, so it becomes STOPPED.
                                    if (!playingPlaylist || !currentTrackMatch) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The service's current track gets its mark from the live player:
                            // STREAMING or PLAYING by isStreaming while playing, PAUSED while
                            // paused, and no change in any other player state.
                            if (playingPlaylist && currentTrackMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshList = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            } // Playing Playlist
                        } // Playable Track
                    } // For Each Track
                } // AudioService Not Null
                else {
                    // Without the audio service only the saved and DOWNLOADED file checks run;
                    // playback marks are left untouched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.source;
                            if (activity.audioCacheService.isLoaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.saved) {
                                    // If saved, is the file still in the cache?
                                    boolean existsInCache = false;

                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getPath(url));
                                        if (cacheFile.exists()) existsInCache = true;
                                    }

                                    if (!existsInCache) {
                                        activity.audioCacheService.setSaved(url, false);
                                        refreshList = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean existsInCache = false;

                                        if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getPath(url));
                                            if (cacheFile.exists()) existsInCache = true;
                                        }

                                        if (existsInCache) activity.audioCacheService.setSaved(url, true);
                                        else activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);

                                        refreshList = true;
                                    }
                                }
                            } // Item In Cache
                        } // Playable Track
                    } // For Each Track
                } // AudioService Null
            } // Has Playlist
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            } // Null Playlist

            // Boxed because the raw AsyncTask passes its result as Object.
            return new Boolean(refreshList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task's result is dropped, so a task stopped by onStop never redraws the
            // list.
            boolean refreshRequested = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (refreshRequested) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // --------------------------------------------------------------------------------------------
    //     Service Connections
    // --------------------------------------------------------------------------------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the UI thread once the bind succeeds. It stores the service, refreshes the
        // controls, resumes the pause blink, then settles which playlist object the screen and the
        // service share, and only then runs any pending auto-play, which needs both.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service in serviceReference; the null checks below cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // If a track from the current playlist is already paused, blink its time.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases follow: the service holds a non-empty list that is the same as
                    // ours, and ours is replaced by the service's object; the service holds no
                    // list or an empty one, and it receives ours; or the service plays another
                    // non-empty list, and neither side changes.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // The audio service is already playing a playlist. If our current playlist
                        // object is the same playlist as the audio service is playing, we will
                        // just swap out the playlist object so that the list will always reflect
                        // what is currently loaded into the audio service.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }

                    // The requested track plays only when the service is stopped, or paused on a
                    // different list, so active playback isn't interrupted; autoPlayTrack is
                    // cleared either way.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are drawn from the saved preferences, the same source the menu and
            // the toggle buttons read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag drops; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared "audio_cache.dat" is selected as the current file before
            // mergeAndDeleteCache is called with this screen's own file name, so the merge runs
            // with that file already chosen.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239895_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration change and reset
     * in the next onPause.
     */
    private boolean retainingInstance;

    // --------------------------------------------------------------------------------------------
    //     Ringtone Set Receiver
    // --------------------------------------------------------------------------------------------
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

    // --------------------------------------------------------------------------------------------
    //     AudioCache Receiver
    // --------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Every cache broadcast it is registered for (status change, downloaded, deleted, loaded)
         * redraws all rows, because each row shows its track's cache state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    // --------------------------------------------------------------------------------------------
    //     AudioService Receiver
    // --------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies the audio service's broadcasts to the controls and rows. Each broadcast is
         * ignored unless this screen's playlist is the one the service is playing, so playback
         * started from another list leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant,
                // so the service has to send a valid constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and zero time at once, before the new track
                    // has any position.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // refreshPlaybackUi re-reads the duration and restarts the once-a-second
                    // position polling for the track that started.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    case Paused:
                        // Paused shows play and blinks the time.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) blinkTask.start();
                        break;

                    // seekBar may have been nulled by onStop, hence the fresh lookup. The title is
                    // then blanked unless it already reads no_track, so a stopped player shows no
                    // stale track name.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, that is between onStop and the next
                // refreshPlaybackUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the player is stopped
                // becomes "" unless the title already reads no_track, matching what the Stopped
                // case does.
                if (title == null || title.length() == 0) title = getString(R.string.no_track);
                else
                    if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                setTrackTitle(title);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // The error replaces the title and also becomes statusText, so refreshPlaybackUi,
                // which only overwrites an unset or no_track title, keeps showing it.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    //     Playlist Manager Receiver
    // --------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's answers about this screen's playlist. PLAYLIST_LOADED and
         * PLAYLIST_EXPANDED both adopt the manager's list, keep the user's modes, reconcile the
         * audio service and stop the spinner; PLAYLIST_NOT_LOADED falls back to expanding from the
         * resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playingNewPlaylist is computed before playlist is replaced, so it compares the
            // service's list with the old one: true when the service has no list or is playing
            // this list's earlier version.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // After a new playlist has been loaded, it is applied and saved back to disk.
                boolean playingNewPlaylist = audioService != null &&
                                             (audioService.getPlaylist() == null ||
                                              audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences rather than from the loaded file and are stamped
                // onto the new list, so the user's latest choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio239895_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By now playlist already points at newList, which applyLoadedPlaylist's
                    // isIdenticalTo check relies on.
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back to its json
                    // file.
                    savePlaylist();

                    // The service receives the new object only when it had no list or was playing
                    // this one; applyLoadedPlaylist may already have handed it over, and
                    // startPosition is reset to 0 again either way.
                    if (playingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // After the swap the time blinks if this list's track is paused, matching the
                    // service-connect path.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) blinkTask.start();
                            }
                        }
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager has no usable saved list, so the list is rebuilt from the resource
                // arrays and PLAYLIST_EXPANDED or an expansion error follows.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, except that no save is sent from here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // controls and blink aren't refreshed.
                boolean playingNewPlaylist = audioService != null &&
                                             (audioService.getPlaylist() == null ||
                                              audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio239895_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                // Only an expansion error stops the spinner; a failed load or save leaves it as it
                // is. valueOf throws for a STATUS name that isn't a PlaylistStatus constant.
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands a freshly loaded list to the audio service while keeping the track it was on. If
         * the service's list is identical to the screen's list, only the player state is copied
         * over. If it is a different playlist, the method returns without touching the service.
         * Otherwise the current index carries over when that item is the one the service reports,
         * else the service's current item is looked up in the new list, first as an item, then by
         * source, and a valid result is set. A service with no list gets the new one directly.
         */
        private void applyLoadedPlaylist(Playlist newList) {
            if (audioService != null && newList != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null) {
                    Playlist.validate();
                    if (!currentPlaylist.isIdenticalTo(playlist)) {
                        if (!currentPlaylist.isSamePlaylist(newList)) return;

                        int newCurrentIndex = -1;

                        int currentIndex = currentPlaylist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem currentTrack = currentPlaylist.getItem(currentIndex);
                            AudioItem playingTrack = audioService.getCurrentItem();
                            // Example: the old list's current index is 4 and its item 4 is the
                            // item the service reports, so 4 carries over; if they differ, the
                            // search below decides.
                            if (AudioItem.areSame(currentTrack, playingTrack)) newCurrentIndex = currentIndex;
                        }

                        if (newCurrentIndex == -1) {
                            AudioItem track = audioService.getCurrentItem();
                            if (track != null) {
                                newCurrentIndex = newList.indexOf(track);
                                // When indexOf finds nothing the source is tried as a second key;
                                // if both give -1, isValidIndex rejects it and the new list keeps
                                // its own current index.
                                if (newCurrentIndex == -1) newCurrentIndex = newList.indexOfSource(track.source);
                            }
                        }

                        if (newList.isValidIndex(newCurrentIndex)) newList.setCurrentIndex(newCurrentIndex);
                    }
                    // The new list takes over the service's player state so its rows show play,
                    // pause or stop as the service does.
                    newList.playerState = audioService.getPlayerState();
                }
                audioService.setPlaylist(newList);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Created on the UI thread with the activity; the track-info code posts its dialog work
     * through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Nulled in onStop and looked up again by refreshPlaybackUi, so null means the controls
     * haven't been refreshed since the last stop.
     */
    private SeekBar seekBar;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Non-null only when the options menu kept the refresh item; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the menu offers refresh; true for expandable lists and saved with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request that came before the menu existed; onCreateOptionsMenu starts
     * the spinner and startRefreshAnimation then clears the flag.
     */
    private boolean startProgressWhenReady;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
     * permission step; -1 when none. Both go into the instance state so a grant can still be
     * applied after recreation.
     */
    private int pendingMediaType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the AutoPlayTrack extra; -1 once it has been handled.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * The share fallbacks pass this index to NowPlayingFormatter when nothing else gives text.
     */
    int focusedIndex = -1;
    /**
     * The list the adapter shows; it may be replaced by the audio service's object or by the
     * manager's newly loaded list, and the adapter is given each replacement.
     */
    private Playlist playlist;

    @Override
    protected void onUserLeaveHint() {
    }

    private TrackInfoLoader cacheConnection;

    /**
     * The text last given to setTrackTitle. Several checks compare it with no_track to decide
     * whether a new title may overwrite it, and it survives recreation through the bundle.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily on the first showToast and reused afterwards, with only its text replaced.
     */
    private Toast toast = null;
    /**
     * Both start as 0xDFFFFFFF and are replaced by applyToolbarColors in onCreate; active shuffle
     * and repeat states use accentColor, inactive ones iconTintColor.
     */
    private int iconTintColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * These gate both the context menu entries and the matching actions; with these values share
     * is offered and the three sound options aren't.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean playlistIsExpandable;

    /**
     * State of the track info dialog, kept in fields and in the saved bundle so the dialog can be
     * rebuilt with the same text and scroll offset after recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewPage treats a source equal to this value as not new; it is restored from the bundle and
     * declared volatile.
     */
    volatile String lastBadPageHtml;

    private int rotation = -1;

    /**
     * Flipped by each blink tick, deciding whether the next tick shows or hides the current time.
     */
    private boolean titleVisible = false;
    /**
     * Each tick alternates the current-time view between visible and invisible, marking paused
     * playback; startTitleBlink stops the timer and leaves the time visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          if (currentTimeView != null) {
                                                              if (titleVisible) {
                                                                  currentTimeView.setVisibility(View.VISIBLE);
                                                              }
                                                              else {
                                                                  currentTimeView.setVisibility(View.INVISIBLE);
                                                              }
                                                              titleVisible = !titleVisible;
                                                          }
                                                      }});

    /**
     * Polls the service position and reposts itself after 1000 ms only while the service is
     * playing, so the loop ends on its own once playback pauses or stops. A position of -1 shows
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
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
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Request code for the system write-settings screen, kept apart from the permission request
     * codes 1 to 3, which are the sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * True only when this screen's list is the one loaded in the service, as judged by
     * isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) return true;
        return false;
    }

    /**
     * Makes trackIndex current in this list and asks the service to play it from that list.
     * Nothing happens unless the adapter returns an item at the index and the service is
     * connected. trackTitleView is dropped so the next setTrackTitle looks the view up again, and
     * a bind is requested only when not yet bound.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved json list, which it may use if it is no older than ttl;
     * the answer arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistAfter(long ttl) {
        Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.action.LOAD", null, this, Audio239895_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239895_playlist.json");
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(i);
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE; the list scroll position lives
     * separately in the activity's own getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, this list and the indicator, then persists it with commit,
     * which writes before returning; msg is toasted only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Save repeat setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Switching to SHUFFLE shuffles this list; the service's list is shuffled as well only when
     * this list is null or hasSameItems reports false, so a service list with the same items as
     * the one just shuffled isn't shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameItems(playlist)) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Save playlist mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Reads the saved name, defaulting to OFF; valueOf throws for a stored name that isn't a
     * RepeatMode constant. The fallback to the list, the service and then OFF is reached only if
     * no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Writes to the activity's own preferences, alongside the scroll row also recording the list's
     * player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, so 0 is stored. refreshPlaylistAdapter scrolls
            // back to this position.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) first = 0;
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", first);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Opens what onStop closes: the audio service bind, four receivers, the cache service start
     * and bind, then a controls refresh with whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Only binds, so BIND_AUTO_CREATE creates the service if it isn't running; playing
            // later goes through startService in playTrackAt and onClick.
            Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheServiceBound follows bindService's return value, so it can be true before
            // onServiceConnected has set audioCacheService.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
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

        // audioService may still be null on the first start, giving the no-track state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Only expandable lists are rechecked: a manager status of EXPANDED starts another expansion
     * and SAVED starts a load with the same maximum age onCreate uses; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239895_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylistAfter(86400000L);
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
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * An expandable list is saved first unless the manager is already saving or expanding, so a
     * second write isn't started on top of one in progress; the rest undoes onStart group by
     * group.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && playlist != null && !Audio239895_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when bound or still binding, and clearing both flags, lets onStart bind again
        // on the next start.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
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
        // The views are dropped so the next start looks them up again; stopping the spinner also
        // clears any remembered request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and forgets its item before the activity goes away, and stops
     * the blink timer; audioService is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        if (blinkTask != null) blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Flags that the activity is being kept across a configuration change; the base class still
     * supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingMediaType);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers with the manager a playlist built from the expander with this screen's id, modes
     * and owner class but no tracks added, then sends EXPAND with the four resource ids so the
     * manager fills it and saves it to the json file afterwards. The spinner started here stops on
     * PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239895_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239895/playlist_351664_214224_239895";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();

        Audio239895_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239895_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239895_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239895_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239895_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239895_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
     * saved listIndex. Once both the list and the service exist it acts on a pending auto-play
     * under the same stopped-or-paused-elsewhere rule as onServiceConnected; autoPlayTrack is
     * cleared whenever it was set, and autoPlayPending only after one of the two branches ran.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio239895));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                playTrackAt(0);
            }
        }
        else return;
        autoPlayPending = false;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio239895_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239895");
    }

    /**
     * Share is pinned to the toolbar when shareMenuVisible and removed otherwise. The refresh item
     * exists only when needRefreshAction, and a spinner requested before the menu existed starts
     * here once the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);


        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * The check marks follow the saved modes each time the menu opens; the repeat switch sends any
     * unlisted mode to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode); // "Shuffle Mode" submenu
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The off item is checked for SEQUENTIAL and the on item for any other shuffle
                // mode.
                MenuItem modeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                     R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode); // "Repeat Mode" submenu
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    default:
                    case OFF:
                        modeItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so after changing the mode the item still goes on to
     * super; repeat items count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll row is saved before the list is rebuilt, so refreshPlaylistAdapter can
            // restore it when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239895_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239895");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

            // The text is chosen in order: the service's now-playing text wrapped in listening_to,
            // plus the current item's source when it is a url; else this list's current item
            // through buildShareText; else NowPlayingFormatter's title for focusedIndex. Example:
            // now playing "X" from a url u gives listening_to applied to "X", followed by a space
            // and u.
            case R.id.share:
                String message = "";
                String title;
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // NowPlayingFormatter supplies the name for focusedIndex when the share text would
                    // otherwise be empty.
                    String bibleBook = NowPlayingFormatter.getTitle(this, focusedIndex);
                    message = getString(R.string.listening_to, bibleBook);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;

            // Answers with the no_current_track message every time.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the row position. An invalid position leaves the menu empty; track info needs a track, while
     * share and the sound entries depend only on their flags.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
            // cancelled while queued or downloading (13) and deleted from it once there (19).
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(track.source) : CacheItem.empty();
                if (cacheItem.saved) menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The item id is the track position set in populateContextMenu, and -1 goes to super. Every
     * group handled here returns true, even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;

        trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Sound groups 1 to 3: without permission to write system settings, the settings
                // screen comes first and onActivityResult resumes; with it, the storage permission
                // check runs and ends in setAsSound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) checkStoragePermissionAndSetSound(1, trackIndex);
                    else checkWriteSettingsPermission(1, trackIndex);
                }
                return true;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) checkStoragePermissionAndSetSound(2, trackIndex);
                    else checkWriteSettingsPermission(2, trackIndex);
                }
                return true;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) checkStoragePermissionAndSetSound(3, trackIndex);
                    else checkWriteSettingsPermission(3, trackIndex);
                }
                return true;

            case 4:
                String shareMessage = "";
                Intent sendIntent = null;
                // Group 4 shares one track: buildShareText for the item, or the
                // NowPlayingFormatter text when that comes out empty; a missing list or item shows
                // an error toast instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareMessage = buildShareText(audioItem);

                            if (shareMessage.length() == 0) {
                                String bibleBook = NowPlayingFormatter.getTitle(this, focusedIndex);
                                shareMessage = getString(R.string.listening_to, bibleBook);
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) startActivity(sendIntent);
                return true;

            case 6: // Track Info
                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // fetch whose result later opens info dialog 2.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                        else {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                return true;

            case 11: // Queue download, then play
                // Builds a PLAY intent for the track and wraps it in a PendingIntent that goes to
                // the cache service as the autoplay intent; the intent also carries the playlist
                // id, the manager's action prefix and a PendingIntent that loads this screen's
                // json list. Each PendingIntent gets its own RequestCodes.next() code so it
                // doesn't match and replace another.
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(trackIndex);
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        int requestId = RequestCodes.next();
                        // Both are immutable, as Android 12 and later require a mutability flag.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Playlist playingPlaylist = playlist;

                        String title = queueItem.title;

                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (playingPlaylist != null) playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playingPlaylist.id);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239895_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio239895_PlaylistManager.createLoadIntent(this, "Audio239895_playlist.json");
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, flags);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(queueItem.source, false, true, autoPlayIntent);
                            }
                            else {
                                // When the cache service isn't bound yet, the same request goes as
                                // a DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                                // extras.
                                Intent cacheIntent = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", queueItem.source);
                                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio239895_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239895");
                        }
                        else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case 12: // Cache Download
                // Downloads without playing, through the bound service or, failing that, a
                // DOWNLOAD intent with AUTOPLAY false; live streams and non-downloadable items are
                // ignored.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.source);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", downloadItem.source);
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            case 13: // Cancel Download
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) audioCacheService.cancelDownload(cancelItem.source);
                }
                return true;

            case 14: // Play (not playing)
                playTrackAt(trackIndex);
                getEventName();
                getString(R.string.Audio239895_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239895");
                return true;

            case 15: // Play (playing)
                playTrackAt(trackIndex);
                getEventName();
                getString(R.string.Audio239895_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239895");
                return true;

            case 16: // Pause
                // Pause applies only when the row is the current track of the list the service
                // plays, so a row from another list can't pause unrelated playback; stop below
                // follows the same rule.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18: // Playback Reset
                // Group 18 rewinds: the current track of the playing list is sought to 0 and its
                // stored cache progress zeroed; any other track only has its cache progress
                // zeroed, which needs the cache service. Rows are redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getSource(trackIndex), 0);
                        }
                        needRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getSource(trackIndex), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19: // Delete
                // Deletes the download through the bound service or a DELETE intent; the DELETED
                // broadcast, when it arrives, redraws the rows through AudioCacheServiceReceiver.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(deleteItem.source);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", deleteItem.source);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Example: type 2 for track 7 stores 2 and 7; if storage permission is missing, the request
     * uses 2 as its request code, and onRequestPermissionsResult maps 2 to TYPE_NOTIFICATION and
     * takes 7 from pendingTrackIndex. With the permission already granted the sound is set at once
     * and the pending pair is cleared.
     */
    private void checkStoragePermissionAndSetSound(int type, int trackIndex) {
        pendingMediaType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingMediaType read at click time, which
                                // still holds the type stored on entry.
                                ActivityCompat.requestPermissions(Audio239895.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingMediaType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        dialogListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingMediaType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog clears the pending pair through cancelListener.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener dialogListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types from checkStoragePermissionAndSetSound, and the
     * track comes from pendingTrackIndex. The pending pair is cleared after every result, granted
     * or not, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingMediaType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, explains it, and on OK opens the system screen that lets this package
     * change system settings; onActivityResult with REQUEST_WRITE_SETTINGS resumes the flow.
     * Declining or dismissing clears the pending pair.
     */
    private void checkWriteSettingsPermission(int type, int trackIndex) {
        pendingMediaType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                                dialogListener, cancelListener);
    }

    /**
     * Before Android 6.0 (M) writing system settings needs no per-app grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Posted to handler so the dialog work runs on the UI thread whatever thread calls; both fetch
     * fields are cleared at once. With no metadata the title is the track title alone and the
     * stream section is hidden; otherwise the song title is added after two line breaks and lines
     * for status, listeners, peak, maximum and bitrate are built. Example: title "T" and song "S"
     * give "T", two line breaks, "S".
     */
    void showTrackInfoDialog(AudioItem trackItem, StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removed rather than dismissed, so the next showDialog(3) creates the progress
                // dialog afresh.
                removeDialog(3);
                if (metadata == null || metadata == StreamMetadata.empty())
                {
                    trackInfoTitle = trackItem.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String newLine = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = trackItem.title + newLine + newLine + metadata.getSongTitle();
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                    }

                    StringBuilder b = new StringBuilder();
                    // Any non-zero streamStatus reads as online.
                    b.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    b.append(newLine);
                    StreamMetadata streamMetadata = metadata;
                    b.append(getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners));
                    b.append(newLine);
                    b.append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners));
                    b.append(newLine);
                    b.append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners));
                    b.append(newLine);
                    b.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                    trackInfoShoutcast = b.toString();
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = trackItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) runs onPrepareDialog, which copies these fields into the dialog's
                // views.
                showDialog(2);

                // The event label records whether the source differs from lastBadPageHtml.
                if (isNewPage(trackItem.source)) Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                else Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
            }
        });
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void resetTrackInfo() {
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
    void bindTrackInfoFields() {
        if (gettingTrackInfoItem != null) {
            gettingTrackInfoItem.artist = trackInfoArtist;
            gettingTrackInfoItem.album = trackInfoAlbum;
            gettingTrackInfoItem.year = trackInfoYear;
        }
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView == null || !showingTrackInfo) return;
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            if (trackInfoTitle == null || trackInfoTitle.length() == 0) titleView.setText(getString(R.string.track_has_no_title));
            else titleView.setText(trackInfoTitle);
        }
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each optional section hides its heading, line and text together when its field is null
        // or empty, so the dialog shows only what the fetch found.
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }
        else {
            if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
            if (albumLineView != null) albumLineView.setVisibility(View.GONE);
            if (albumTextView != null) albumTextView.setVisibility(View.GONE);
        }
        else {
            if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
            if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
            if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
            if (yearLineView != null) yearLineView.setVisibility(View.GONE);
            if (yearTextView != null) yearTextView.setVisibility(View.GONE);
        }
        else {
            if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
            if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
            if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
            if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
        }
        else {
            if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
            if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
            if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
            if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);

                // Restore the saved scroll position
                ScrollView chatScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (chatScrollView != null) {
                    // Posted so the scroll runs after the new description text has been laid out
                    // and the view has its full height.
                    chatScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatScrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
            if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
            if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null source or one equal to lastBadPageHtml by string comparison; true
     * otherwise.
     */
    private boolean isNewPage(String html) {
        if (html == null || html.equals(lastBadPageHtml)) return false;
        return true;
    }

    /**
     * Dialog 2 is the track info dialog and 3 the progress dialog shown while fetching.
     * trackInfoView is kept in a field because refreshTrackInfoViews and onSaveInstanceState reach
     * the dialog's views through it. Closing dialog 2 with OK or by cancelling clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent because the dialog attaches it through setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int item) {
                             showingTrackInfo = false;
                             }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                            }
                        }).create());
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running fetch and removes the dialog, so
                // the next showDialog(3) builds it anew; with no task nothing more happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is refilled from the fields each time it shows. Showing dialog 3 starts a fetch for
     * gettingTrackInfoItem: a live stream is queried with MetadataFetchTask unless its source
     * matches lastBadPageHtml, in which case the info shows at once with empty metadata; an asset
     * is opened through the asset manager for AssetInfoTask; anything else goes to FileInfoTask.
     * Each task reports through a listener or callback built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            refreshTrackInfoViews();
        }
        else if (dialogId == 3) {
            final AudioItem trackInfoItem = gettingTrackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewPage(trackInfoItem.source)) {
                        gettingTrackInfoItem = trackInfoItem;
                        MetadataFetchTask.ResultListener metadataResultListener = new Audio239895_TrackInfoResultListener(this, gettingTrackInfoItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataResultListener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] {trackInfoItem.source});
                    }
                    else showTrackInfoDialog(trackInfoItem, StreamMetadata.empty());
                }
                else {
                    gettingTrackInfoItem = trackInfoItem;
                    MetadataCallback callback = new Audio239895_TrackInfoMetadataCallback(this, gettingTrackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        String url;

                        try {
                            url = trackInfoItem.source;
                            // Assets are opened under the playlist's folder when it has one:
                            // folder "audio" and source "a.mp3" give "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // If the asset can't be opened, the fetch state is cleared and a
                            // fallback runnable for this item is posted in place of a result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) handler.post(new Audio239895_TrackInfoFallbackRunnable(this, trackInfoItem));
                        }
                    }
                    else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[] {trackInfoItem.source});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so an error runnable is posted and
                // the failure logged.
                if (handler != null) handler.post(new Audio239895_UnableToGetTrackInfoRunnable(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Returning from the system settings screen: if writing is now allowed and a request is
     * pending, the storage permission step follows; otherwise the pending pair is dropped. Every
     * request code still reaches super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:   // Returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingMediaType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionAndSetSound(pendingMediaType, pendingTrackIndex);
                    }
                }
                else {
                    pendingMediaType = -1;
                    pendingTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track isn't a live stream, and, for a ringtone, that the device has telephony; each failure
     * shows its own toast. SetRingtoneService then gets the item, the list's folder and the
     * RingtoneManager type, and its answers are broadcasts that SetRingtoneReceiver is registered
     * for.
     */
    private void setAsSound(int index, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem ringtoneItem = list != null && list.isValidIndex(index)
                    ? list.getItem(index) : null;

                if (ringtoneItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (ringtoneItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundType = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, so callers pass
     * only the three types used here.
     */
    private String getTypeName(int type) {
        String soundType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    /**
     * Builds "title (album, artist, year) url" with the missing parts left out. Title "A", album
     * "B", year "C" and a playable url "u" give "A (B, C) u". With no title only the url is used.
     * A non-empty result is wrapped in the listening_to string. An empty result stays empty.
     */
    private String buildShareText(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            boolean hasTitle = false;
            if (title != null && title.length() > 0) hasTitle = true;

            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasMetadata = hasAlbum || hasArtist || hasYear;

                message += title;
                if (hasMetadata) {
                    if (message.length() > 0) message += " ";
                    message += "(";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) message += ", " + artist;
                        if (hasYear) message += ", " + year;
                    }
                    else if (hasArtist) {
                        message += artist;
                        if (hasYear) message += ", " + year;
                    }
                    else if (hasYear) message += year;
                    message += ")";
                }

                if (item.isUrl()) {
                    if (message.length() > 0) message += " ";
                    message += item.source;
                }
            }
            else {
                // Without a title the source is shared as it is, url or not; the titled path
                // appends the source only for urls.
                String url = item.source;
                if (url != null && url.length() > 0) message = item.source;
            }
        }

        // listening_to is applied only when the message is not empty.
        if (message.length() > 0) message = getString(R.string.listening_to, message);

        return message;
    }


    // ----------------------------------------------------------------------------------------
    //     View.OnClickListener
    // ----------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // A null view is ignored; otherwise the view id selects the action, and play, pause and
        // stop do nothing until the service is connected.
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands this list to the service and plays its current index, or index 0 when
            // there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio239895_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239895");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track; otherwise
            // only this list's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as previous, with the list advanced under AdvanceReason.MANUAL when it
            // moves on its own.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The toggle decides from the saved mode rather than from the list or the service.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * If the menu isn't built yet the request is kept in startProgressWhenReady, which
     * onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    // --------------------------------------------------------------------------------------------
    //     Setup/Refresh Playback UI
    // --------------------------------------------------------------------------------------------

    private void refreshPlaybackUi() {
        // Looks the seek bar up again on each call, because onStop drops it. While the service
        // plays this list the bar is enabled and gets the duration as its max, the current
        // position and times, and a listener that seeks on user drags; the title is replaced only
        // when no title view is cached or the title is unset or no_track, so an error text
        // survives. Otherwise the bar is disabled, times reset, the title set to no_track and the
        // rows redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
                    if (duration != -1) setTotalTime(TimeFormatter.format(duration));
                    else setTotalTime("0:00");
                    // Starts the one-second polling loop, which ends by itself once the service
                    // stops playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
                else seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only drags by the user seek, and only while this list is still the
                        // service's.
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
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
                // The time stops blinking while no track of this list is active.
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager gets this list through its static setPlaylist before the SAVE intent, so the
     * request finds the list it should write; the answer is PLAYLIST_SAVED or an ERROR with
     * ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.action.SAVE", null, this, Audio239895_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239895_playlist.json");
        Audio239895_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Pause shows and play hides only when playback is on and the service plays this list; with
     * isPlaying true while another list plays, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent colour; SEQUENTIAL and any other
     * value restore the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with the accent; OFF uses the plain repeat icon with
     * the inactive tint, and ALL_TRACKS the plain icon with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);

                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up on first use and cached; a layout without it turns this setter and
     * setCurrentTime into no-ops.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons with no_track see
     * the newest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    // ----------------------------------------------------------------------------------------
    //     Blink
    // ----------------------------------------------------------------------------------------

    private void startTitleBlink() {
        // Stops the blink and leaves the current time visible. It needs the current-time view to
        // exist.
        if (blinkTask != null && currentTimeView != null) {
            // Stops the timer.
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With tint -1 the accent is the active colour of the theme's toolbar colours, or stays as it
     * was when the theme has no toolbar_theme; otherwise the given tint is the accent. The
     * inactive tint is derived from the toolbar colours and the accent, or equals the accent
     * without a toolbar theme. Transport buttons and the title and time texts take the accent,
     * while shuffle and repeat start with the inactive tint until their indicators are updated.
     */
    private void applyToolbarColors(int tint) {
        if (tint == -1) {
            int resId;
            if ((resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme)) != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, resId));
            }
        }
        else {
            accentColor = tint;
        }

        iconTintColor = accentColor;

        int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, resId), accentColor);
        }

        // Apply to view components
        ImageView imageView = null;
        TextView textView = null;
        if ((imageView = (ImageView) findViewById(R.id.play)) != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        if ((textView = (TextView) findViewById(R.id.track_title)) != null) {
            textView.setTextColor(accentColor);
        }

        if ((textView = (TextView) findViewById(R.id.time_current)) != null) {
            textView.setTextColor(accentColor);
        }

        if ((imageView = (ImageView) findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) findViewById(R.id.next)) != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        if ((textView = (TextView) findViewById(R.id.time_total)) != null) {
            textView.setTextColor(accentColor);
        }
    }

}
