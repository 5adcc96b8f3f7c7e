/*
 * Runs one audio playlist screen: it shows the tracks in a list with media controls, plays them
 * through a bound AudioService and tracks downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Audio41099_PlaylistManager, which replies through local broadcasts and hands the result over
 * in a static slot. Service broadcasts drive the title, seek bar, time texts and play/pause
 * buttons, while row taps, option menu items and context menu groups turn into service intents,
 * preference writes, downloads, sharing, track-info dialogs or sound settings. The fields
 * playlist, audioService and audioCacheService are shared by every handler. onStart binds the
 * services and registers the receivers, and onStop undoes both, so these references and receivers
 * are expected to be live only between those two calls.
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
 * The activity is its own click listener for the media buttons and receives row taps and context
 * menu requests from PlaylistAdapter through the two adapter interfaces.
 */
public class Audio41099 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean playOnResume = true;
    /**
     * Static, so one state object is shared by every instance of this screen; checkActivityState
     * asks it about this instance with the argument "none".
     */
    private static ActivityState activityState = new ActivityState();
    private int backgroundColor;
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called, so onStop unbinds even when the connection has not arrived yet and
     * onStart never binds twice.
     */
    private boolean serviceBound = false, bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart, so it means a bind was requested, and
     * onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Cancelled and cleared in onStop; a cancelled task's loop stops at its next isCancelled check
     * and its onPostExecute does nothing.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheService audioCacheService;

    /**
     * Set true when the system asks for a retained instance during a configuration change and
     * reset to false on every onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager recyclerLayoutManager;
    private Playlist playlist;
    /**
     * pendingPlaylistLoad asks for the first track to be played once both the playlist and the
     * service are ready; playlistExpandable decides between building the list here and asking the
     * playlist manager, and whether onStop saves it.
     */
    private boolean pendingPlaylistLoad, playlistExpandable;
    private TrackInfoLoader metadataTask;
    /**
     * The item whose info is being fetched; it is written to the saved state under
     * "GettingTrackInfo", so a recreated screen knows a fetch was under way and skips the one-day
     * load limit.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Source that isNewBadHtmlUrl compares against; a live stream whose source equals it is shown
     * without starting a metadata fetch. It is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenActionReady remembers a refresh progress request made before the refresh
     * menu item existed; needRefreshAction decides whether onCreateOptionsMenu keeps that item at
     * all.
     */
    private boolean startProgressWhenActionReady, needRefreshAction;

    /**
     * Pending sound request: the group is 1 for ringtone, 2 for notification and 3 for alarm, the
     * item is the row position, and -1 in either means nothing is pending. Both are saved across
     * recreation so a permission result can still finish the request.
     */
    private int permissionRequestGroup = -1, permissionRequestItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * accentColor paints the media buttons, title and times and marks an active shuffle or repeat
     * mode; tintColor paints inactive indicators. applyToolbarColors replaces both.
     */
    private int accentColor = 0xDFFFFFFF, tintColor = 0xDFFFFFFF; // set in onCreate

    /**
     * With the first three flags false, populateContextMenu adds no ringtone, notification or
     * alarm entries and onContextItemSelected ignores groups 1 to 3; only the share entry is
     * added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkState = false;
    /**
     * Each tick flips the current time between visible and invisible, making the time blink while
     * playback is paused; it is started on the Paused state and stopped through hideProgressBlink
     * or onDestroy.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });
    /**
     * A Handler made without a looper uses the looper of the thread that constructs the activity,
     * so runnables posted here run on the main thread, where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * True while the track info dialog is open; its OK button and cancel clear it. It is saved
     * across recreation and, when restored, sets the playlist load limit to zero.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts for the track info dialog, filled by setTrackInfo or blanked by clearTrackInfo, saved
     * in the instance state and read back in onCreate.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Passed to NowPlayingFormatter.getTitle to build the fallback share text when no track
     * description can be made.
     */
    int playlistIndex = -1;
    private int rotation = -1; // display rotation read in onCreate
    /**
     * Read from the "AutoPlayTrack" intent extra; whichever of onServiceConnected and
     * refreshPlaylistAdapter finds both playlist and service ready plays it and resets it to -1.
     */
    private int autoPlayTrack = -1; // track to play once the playlist and the service are ready

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static state object, passing this instance and the fixed tag "none".
     */
    @Override
    protected final boolean checkActivityState() {
        return Audio41099.activityState.check(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41099_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /* Receive messages from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates are dropped unless the bound service is playing a playlist that isSamePlaylist
         * reports as this screen's list, so another screen's player never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

            if (!isCurrentPlaylist)
                return; // ignore updates from players that aren't playing this playlist

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // The name comes from the service's STATE extra; an unknown name makes valueOf
                // throw IllegalArgumentException and a missing one throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A track is being prepared: the title comes from the service, the pause
                    // button is shown, blinking stops and the bar and time return to the start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        hideProgressBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // onStop sets seekBar to null, so it is looked up again before being reset to
                    // zero.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideProgressBlink();
                        // The title is cleared only when it shows something other than the "no
                        // track" text; that text stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // refreshPlaybackUi reads duration and position from the service and restarts
                    // the once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideProgressBlink();
                        break;

                    // The pause button gives way to play and the current time starts blinking
                    // until another state or hideProgressBlink stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, as the rows show which track plays and in
                // what state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which
                // refreshPlaybackUi takes from getDuration, and TimeFormatter turns it into the
                // text shown beside the bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" string; a new text is blanked
                // while the service is stopped and the title shows something other than "no
                // track".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a broadcast without a message leaves
                // the title as it is.
                String error = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /* Receive messages from SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /* Receive messages from AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast (status change, download finished, deletion or load) redraws all
            // rows, since each row shows its track's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /* Receive messages from Audio41099_PlaylistManager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service exists and
                // either has no playlist or has the same playlist as the old one, so a service
                // busy with another list is left alone.
                boolean isCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isCurrent = false;
                // The modes come from the preferences before the swap, so the loaded list takes
                // the user's stored modes rather than whatever came with the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result in a static slot; a null there leaves the
                // current playlist and all controls unchanged.
                Playlist newPlaylist = Audio41099_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first so its current track survives, then the rows,
                    // indicators and the saved file follow the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service had been playing the old list, it gets the new object and
                    // its start position is reset to 0.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // A paused service playing this list restarts the blinking time, as the
                    // refresh above stops nothing but does not restart it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved list, so the full expansion is requested,
                // which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without the save from here, because expandPlaylist asks the
                // manager to save after expanding; the refresh progress ends even when no playlist
                // was published.
                boolean isCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isCurrent = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio41099_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopPlaylistRefresh();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only an expansion failure
                // changes the screen, by ending the refresh progress.
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopPlaylistRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Brings the cache states of the playlist's tracks in line with the files on storage
        and with the state of the audio service. Cancel it in onStop(). */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it on a background thread.
         */
        Audio41099 activity;

        /**
         * Returns a Boolean telling whether any row's cache state changed; with no playlist or no
         * bound cache service nothing is checked and the result is false.
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean displayChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isEnabled();
                boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared with each
                    // item instead of the service's current track.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked before each track so that a cancel from onStop ends the loop
                        // without finishing the list.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUri = item.source;
                        boolean isCurrentTrack = item.isSameItem(currentTrack);

                        // Only items the cache service has already loaded are examined; others
                        // keep whatever state the service gives them later.
                        if (activity.audioCacheService.isLoaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // 1. Update statuses based on whether files are on device storage
                            if (cacheItem.saved) {
                                // A saved item loses its saved mark when caching is disabled or
                                // its file is no longer found by isSavedFileOnDisk.
                                if (!(enabled && activity.isSavedFileOnDisk(fromUri))) {
                                    activity.audioCacheService.setSaved(fromUri, false);
                                    displayChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is marked saved when its file is there, and
                                // reset to READY when caching is off or the file is gone. Either
                                // way the row needs redrawing.
                                if (enabled && activity.isSavedFileOnDisk(fromUri)) {
                                    activity.audioCacheService.setSaved(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.READY);
                                }
                                displayChanged = true;
                            }

                            // 2. Resume queued downloads and stop items left in a playing state
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are downloaded only with auto download on, and only
                            // when downloadable and not a live stream.
                            if (autoQueueEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.source);
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                displayChanged = true;
                            }
                        }

                        // Make the current track's state match the state of the audio service
                        if (isCurrent && isCurrentTrack) {
                            // The current track is marked STREAMING or PLAYING depending on the
                            // service; a stopped service leaves its status unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                displayChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                displayChanged = true;
                            }
                        }
                    }
                }
                // There's no audio service. Don't worry about whether it's current.
                else {
                    // Same storage checks as step 1 above but without queue handling; unchanged
                    // items are skipped with continue, so displayChanged is set only when a status
                    // was written.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUri = item.source;

                        if (activity.audioCacheService.isLoaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.saved) {
                                if (enabled && activity.isSavedFileOnDisk(fromUri))
                                    continue;
                                activity.audioCacheService.setSaved(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (enabled && activity.isSavedFileOnDisk(fromUri)) {
                                    activity.audioCacheService.setSaved(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.READY);
                                }
                            }
                            displayChanged = true;
                        }
                    }
                }
            }

            return new Boolean(displayChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only when something changed, the task
            // was not cancelled and the list view exists.
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private final class CacheServiceConnection implements ServiceConnection {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, read with get(); the cache service is
            // then kept until onStop unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The current cache file name is set before mergeAndDeleteCache is called with this
            // screen's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41099_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            metadataTask = null;
        }
    }

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection();

    private final class AudioServiceConnection
            implements ServiceConnection {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the controls are redrawn from the service's state before the
            // playlist is reconciled below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null)
                        progressBlinker.start();
                }
            }

            // Reconciles playlists: a service with no or an empty list gets this screen's list
            // without resuming; a service holding the same playlist keeps its own object, which
            // the screen and adapter then adopt; a service playing another list is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(audioPlaylist);
                    }
                }

                // The track named by the intent plays only when the service is stopped, or paused
                // on another list, so it never interrupts playback; the request is used up either
                // way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }

            // The indicators show the stored preference modes, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    }

    private ServiceConnection audioServiceConnection = new AudioServiceConnection();

    /* Runnable that periodically updates progress bar */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every second through the seek bar while the service is playing; it
        // stops once playback stops or the bar is gone, as onStop sets it to null.
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 means the service has no position; the time text then shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // keep updating time display
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order in onCreate: views and listeners first, then saved state, then the intent, then
        // the playlist, since loading and auto play read the restored flags.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio41099_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) // If result is null, inflation failed. Make sure the ViewStub is gone.
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // between them on every state change.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        /* Set up recycler view */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is used without null checks in many handlers, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        recyclerLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recyclerLayoutManager);

        // Tells the playlist load below whether a track info fetch was under way before
        // recreation.
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, otherwise the value is
            // lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                wasGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before the service connects and may replace
            // it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restores a half-finished permission flow so onRequestPermissionsResult or
            // onActivityResult can still set the sound.
            permissionRequestGroup = savedInstanceState.getInt("PendingPermissionType", -1);
            permissionRequestItem = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        {
            Intent intent = getIntent();
            if (intent != null) {
                // -1 when the extra is missing, which means no track is played automatically.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        pendingPlaylistLoad = false;
        // When the manager is not already loading or expanding, this screen starts its own work:
        // an expandable list is loaded through the manager, any other list is built here.
        if (!Audio41099_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41099_track_types, R.array.Audio41099_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved list; it is refreshed if it is older than one day
                long maxAge = (!showingTrackInfo && !wasGettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else { // Not expandable
                // A non-expandable list is built at once from the four resource arrays with the
                // stored modes, and the adapter gets it without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is given in expandPlaylist, so both ways of building the list carry
                // one id.
                expander.id = "Audio41099/playlist_351664_214224_41099";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio41099_track_files,
                        R.array.Audio41099_track_titles,
                        R.array.Audio41099_track_descriptions,
                        R.array.Audio41099_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else { // refresh in progress
            // On a fresh start the flags are computed here; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41099_track_types, R.array.Audio41099_track_files);
            }

            if (Audio41099_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress while the playlist manager is expanding
                startPlaylistLoad();
            }
        }

        // Set volume controls to "music" so they don't change to "call" when on the phone
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The display rotation is read once, when the screen is created.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    // Passing -1 takes the accent color from the toolbar theme
    private void applyToolbarColors(int toolbarColor) {
        // With -1 the accent comes from the theme's active toolbar color; if no toolbar theme is
        // found it keeps its previous value.
        if (toolbarColor == -1)
        {
            int viewTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (viewTheme != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, viewTheme));
            }
        }
        else
            accentColor = toolbarColor;

        // The tint equals the accent unless a toolbar theme exists, in which case it is the
        // theme's inactive color derived from the accent.
        tintColor = accentColor;

        int viewTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (viewTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, viewTheme), accentColor);
        }

        // Media buttons and times use the accent color, the shuffle and repeat indicators the tint color.
        ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null)
            buttonPlay.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null)
            buttonPause.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);
        ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
        if (buttonPrev != null)
            buttonPrev.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null)
            buttonNext.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    @Override
    protected final void applyColors(int theme, int toolbarTheme) {
        // The theme argument is used directly as the controls' background color; -1 leaves the
        // background unchanged, and the toolbar argument is passed on to applyToolbarColors.
        if (theme != -1) {
            backgroundColor = theme;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            {
                if (controls != null)
                    controls.setBackgroundColor(backgroundColor);
            }
        }

        applyToolbarColors(toolbarTheme);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start and stop cycle; the connection arrives later, in
        // onServiceConnected, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so the pairs stay balanced.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // The bind result is stored directly, so a failed bind leaves the flag false and
            // onStop skips unbinding.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Run here so that, before the service connects, the controls show "no track" with a
        // disabled bar.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A list whose expansion finished while the screen was stopped, when its receiver was not
        // registered, is expanded again; a saved list is reloaded with the one-day limit; other
        // statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio41099_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // one day
                loadPlaylist(maxAge);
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

        // The scroll position, player state and current index are written on every pause, so
        // refreshPlaylistAdapter can restore them.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is not saved while the manager is saving or expanding, as that would overlap
        // its own write.
        if (playlistExpandable && !Audio41099_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone is enough to unbind, which also drops a connection that never
        // completed.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // No longer safe to access views
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress; if an expansion is still running, its result is picked
        // up in onRestart through the manager's status.
        stopPlaylistRefresh();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and the pending item dropped, so no result is applied to a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        // Stops the blink ticks, which would otherwise keep toggling the time view.
        progressBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        super.onSaveInstanceState(savedInstanceState);

        // Written only when a fetch is pending; the missing key then restores pendingTrackItem as
        // null.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the open dialog's scroll view, so the restored dialog
        // reopens at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", permissionRequestGroup);
        savedInstanceState.putInt("PendingPermissionTrack", permissionRequestItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    private void expandPlaylist() {
        // Sent to the application context so the manager's work is not tied to this activity
        // instance.
        Intent startIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41099_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41099/playlist_351664_214224_41099";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // Only the id, modes and owner are set on this expander; the object is published to the
        // manager before the service starts, and the manager reads the track arrays from the
        // resource ids in the extras.
        Playlist expandedPlaylist = expander.build();

        Audio41099_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41099_track_files);
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41099_track_titles);
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41099_track_descriptions);
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41099_track_types);
        // The file name matches loadPlaylist, savePlaylist and the load intent in context group
        // 11, so every path reads and writes one file.
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41099_playlist.json");
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        // Show the refresh progress while the playlist is expanding
        startPlaylistLoad();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * stored by savePlaylistState.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            final int layoutResId = R.layout.audio_list_row_audio41099;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutResId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (recyclerLayoutManager != null)
                recyclerLayoutManager.scrollToPosition(listIndex);
        }

        // Auto play is tried here as well as in onServiceConnected, because either the playlist or
        // the service may become ready second.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: a track plays when the service is stopped, or when it
                // is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Returning here leaves pendingPlaylistLoad unchanged, so a later call can still
                // act on it.
                if (!pendingPlaylistLoad)
                    return;

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(0);
            }

            pendingPlaylistLoad = false;
        }
    }

    /* User has clicked on a track item. */
    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indices, which the adapter may report for a tap outside a row, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        // Track analytics
        {
            String eventName = getEventName();
            String eventLabel = getString(R.string.Audio41099_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio41099");
        }
    }

    /**
     * Marks the position as current even when nothing can be played; the item comes from the
     * adapter at the same position, and without a bound service nothing plays.
     */
    private void playTrack(int selectPosition) {
        if (playlist != null)
            playlist.setCurrentIndex(selectPosition);

        AudioItem selectedItem;
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            selectedItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(selectPosition) : null;
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                // The service is started with its own play action and the track index rather than
                // being called directly, so playback can continue past this screen.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", selectPosition);
                startService(startIntent);

                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;

                // When the connection has not arrived yet, the same intent is bound; otherwise the
                // controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Gets the preferences that hold the repeat and shuffle modes.
     */
    private SharedPreferences getPlaylistPreferences() {
        // A named preferences file, separate from getPreferences used for the list position,
        // holding the keys REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it; a null or
     * empty toast text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0)
                showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles this screen's playlist right away; SEQUENTIAL only
            // changes the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when it does not hold the same items as this
            // screen's list, or when this screen has none.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameItems(playlist) : true))
                audioPlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0)
                showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlaylistPreferences();
        // valueOf throws IllegalArgumentException on a stored name that is not a RepeatMode
        // constant; a missing key yields OFF.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // mode stays null only when no preferences object was returned; then the playlist, the
        // service and finally OFF are tried in that order.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        {
            SharedPreferences prefs = getPlaylistPreferences();
            // A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            if (prefs != null)
                mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /* Saves the list position, player state and current track. */
    private void savePlaylistState() {
        if (recyclerLayoutManager != null) {
            // Records the first fully visible row; when none is fully visible, NO_POSITION becomes
            // 0, the top of the list.
            int listIndex = recyclerLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();

                    if (editor != null) {
                        editor.putInt("listIndex", listIndex);

                        if (playlist != null) {
                            // The player state is stored by enum name together with the current
                            // index, in the same per-activity file as the list position.
                            editor.putString("playerState", playlist.playerState.name());
                            editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }

                        editor.commit();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item is kept and remembered when refreshing is possible, and a progress
        // request made before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                startPlaylistLoad();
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
        // The checked entries follow the stored preferences each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkItem;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    checkItem = R.id.shuffle_mode_off;
                else
                    checkItem = R.id.shuffle_mode_on;

                MenuItem subMenuItem = subMenu.findItem(checkItem);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkItem;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // default falls through to OFF, so an unexpected mode checks the off entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        checkItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkItem = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(checkItem);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The two shuffle entries set the mode and still report unhandled, so the base class also
        // sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Request to refresh the playlist
                {
                    // The list position is saved before expanding, so the rebuilt adapter scrolls
                    // back to the same row.
                    savePlaylistState();
                    expandPlaylist();

                    String eventName = getEventName();
                    String eventLabel = getString(R.string.Audio41099_activity_title);
                    {
                        Analytics.logEvent("Audio", "Refresh", "Audio41099");
                        Analytics.logEvent("Audio", "Refresh", null);
                    }
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Worked: a service track titled "Track 3" gives getString(listening_to, "Track 3"),
            // followed by a space and the source when the item is a URL; without a service track,
            // the playlist's current item is described instead.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, serviceTitle);

                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null && playerItem.isUrl()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + playerItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                // When neither source gives text, the share text falls back to the formatter's
                // title for playlistIndex.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playlistIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                // Request to stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.repeat_mode_off:
                // The repeat entries act only with a playlist; otherwise they report unhandled and
                // go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingCurrentPlaylist() {
        // False without a bound service or a playlist, so callers never act on a service they
        // cannot compare.
        if (audioService != null && playlist != null)
            return playlist.isSamePlaylist(audioService.getPlaylist());
        else
            return false;
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Group ids name the action and the item id carries the row position;
            // onContextItemSelected reads them back in that way.
            int trackInfoItemId = 6;
            menu.add(trackInfoItemId, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // The ringtone entry additionally needs a phone, as decided by hasTelephony.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service, CacheItem.empty() decides which download entries are
            // offered.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
            if (cacheItem.saved) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items with id -1 do not carry a row position and go to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);

        int menuItemId = item.getGroupId();
        switch (menuItemId) {
            // Groups 1 to 3 first need permission to write system settings; when that is granted
            // they continue with the storage permission, otherwise the user is sent to the system
            // settings screen first.
            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;

            case 2:
                // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;

            case 3:
                // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;

            case 4:
                if (shareEnabled) {
                    // The shared text describes the chosen row, not the playing track; a missing
                    // item or playlist shows an error toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            String shareText = buildTrackDescription(playlistItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playlistIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it to
            // start the fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;

            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without FLAG_UPDATE_CURRENT, getService returns an existing matching
                        // PendingIntent with its old extras. Each callback therefore needs a request code no earlier
                        // one used, and the load intent gets its own code too.
                        int requestCode = RequestCodes.next();
                        // Both are immutable, as Android 12 and later require a mutability flag.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        // The playlist and title are copied into locals so the callback intent is
                        // built from the values at the time of the tap.
                        Playlist callbackPlaylist = playlist;
                        String callbackTitle = audioItem.title;
                        Intent callbackIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        callbackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", id);
                        callbackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (callbackPlaylist != null)
                            callbackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", callbackPlaylist.id);
                        // The play intent carries the manager's action prefix and a PendingIntent
                        // for loading the same json playlist file, so the service gets everything
                        // it needs to play the track once the download ends.
                        callbackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41099_PlaylistManager.getActionPrefix());
                        {
                            String actionBarTitle = callbackTitle;
                            if (actionBarTitle != null && !actionBarTitle.isEmpty())
                                callbackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", actionBarTitle);
                        }
                        Intent loadIntent = Audio41099_PlaylistManager.createLoadIntent(this, "Audio41099_playlist.json");
                        callbackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                        // The play callback gets the request code drawn before the load intent's,
                        // so the two PendingIntents never share a code.
                        PendingIntent callbackPendingIntent = PendingIntent.getService(this, requestCode, callbackIntent, flags);
                        if (callbackPendingIntent != null) {
                            // start caching now
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.source, false, true, callbackPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", callbackPendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String eventLabel = getString(R.string.Audio41099_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41099");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without auto play: the direct call when bound, otherwise a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.source);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the track's download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.source);
                }
                break;

            // Groups 14 and 15 both play the row and log the same play event.
            case 14: {
                playTrack(id);
                String eventName = getEventName();
                String eventLabel = getString(R.string.Audio41099_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41099");
                break;
            }

            case 15: {
                playTrack(id);
                String eventName = getEventName();
                String eventLabel = getString(R.string.Audio41099_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41099");
                break;
            }

            case 16:
                // Pause the current track
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 18:
                // Reset track progress
                if (audioService != null && playlist != null) {
                    boolean needsAdapterUpdate = false;
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // For the playing track the service seeks to 0 and the cache position is
                    // reset; for any other row only the cache's stored position is reset, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getSource(id), 0);
                        needsAdapterUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(id), 0);
                        needsAdapterUpdate = true;
                    }
                    if (needsAdapterUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Remove the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deleting uses the bound cache service when available, otherwise a DELETE
                        // intent carrying the source.
                        if (audioCacheService != null)
                            audioCacheService.deleteDownload(audioItem.source);
                        else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group reports handled, even when its checks stopped it from doing anything.
        return true;
    }

    /**
     * The request is recorded first so that a later permission result knows which sound and row to
     * set; the request number doubles as the permission request code.
     */
    private void requestStoragePermission(int request, int position) {
        permissionRequestGroup = request;
        permissionRequestItem = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which still holds the
                                // group passed in.
                                ActivityCompat.requestPermissions(Audio41099.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request.
                                permissionRequestGroup = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestGroup = -1;
                        permissionRequestItem = -1;
                    }
                };
                showPermissionRationale(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission already granted
            switch (request) {
                case 1:
                    setSound(position, 1);
                    break;
                case 2:
                    setSound(position, 2);
                    break;
                case 3:
                    setSound(position, 4);
                    break;
                default:
                    break;
            }

            permissionRequestGroup = -1;
            permissionRequestItem = -1;
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener and are told apart by the button argument; back or a
        // tap outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionRequestItem, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionRequestItem, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionRequestItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is dropped after every result, including codes passed on to the base
        // class.
        permissionRequestGroup = -1;
        permissionRequestItem = -1;
    }

    private void requestWriteSettingsPermission(int request, int position) {
        permissionRequestGroup = request;
        permissionRequestItem = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Let the user allow modifying system settings; the result arrives in onActivityResult
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system page for this package, where the user can allow it to
                        // modify system settings; the result comes back in onActivityResult with
                        // code 50.
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestGroup = -1;
                        permissionRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestGroup = -1;
                permissionRequestItem = -1;
            }
        };
        showPermissionRationale(message, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no runtime check exists, so settings count as writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch counts as finished at once; the dialog work is posted to the main handler, so
        // this may be called from the fetch's thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    // The analytics label depends on whether the source differs from lastBadHtml.
                    if (isNewBadHtmlUrl(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /* Fills the track info texts from the item and the stream metadata. */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Worked: item title "Station" with song "News" gives "Station", two line separators, then
        // "News"; a nonzero stream status reads online, and listener counts and bitrate follow on
        // their own lines.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String terminator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + terminator + terminator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            int status = metadata.streamStatus;
            trackInfoShoutcast = getString((status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + terminator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + terminator;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + terminator;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + terminator;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            // Without metadata only the item's title and description are shown, and the stream
            // section stays empty and hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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
        if (pendingTrackItem != null) {
            pendingTrackItem.artist = trackInfoArtist;
            pendingTrackItem.album = trackInfoAlbum;
            pendingTrackItem.year = trackInfoYear;
        }
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing.
     */
    void refreshTrackInfoViews() {
        // Each of the five sections is shown with its heading and line only when its text is
        // non-empty, otherwise all three views are gone; an empty title shows the "no title" text.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
            View artistDividerLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingText != null)
                    artistHeadingText.setVisibility(View.VISIBLE);
                if (artistDividerLine != null)
                    artistDividerLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingText != null)
                    artistHeadingText.setVisibility(View.GONE);
                if (artistDividerLine != null)
                    artistDividerLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
            View albumDividerLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingText != null)
                    albumHeadingText.setVisibility(View.VISIBLE);
                if (albumDividerLine != null)
                    albumDividerLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingText != null)
                    albumHeadingText.setVisibility(View.GONE);
                if (albumDividerLine != null)
                    albumDividerLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
            View yearDividerLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingText != null)
                    yearHeadingText.setVisibility(View.VISIBLE);
                if (yearDividerLine != null)
                    yearDividerLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingText != null)
                    yearHeadingText.setVisibility(View.GONE);
                if (yearDividerLine != null)
                    yearDividerLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingText != null)
                    shoutcastHeadingText.setVisibility(View.VISIBLE);
                if (shoutcastDividerLine != null)
                    shoutcastDividerLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingText != null)
                    shoutcastHeadingText.setVisibility(View.GONE);
                if (shoutcastDividerLine != null)
                    shoutcastDividerLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDividerLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingText != null)
                    descriptionHeadingText.setVisibility(View.VISIBLE);
                if (descriptionDividerLine != null)
                    descriptionDividerLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new description is laid out, which
                        // lets the restored offset reach past the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingText != null)
                    descriptionHeadingText.setVisibility(View.GONE);
                if (descriptionDividerLine != null)
                    descriptionDividerLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtmlUrl(String fileUrl) {
        // Worked: with lastBadHtml "a", source "b" gives true and source "a" gives false; a null
        // source always gives false.
        boolean result = false;

        if (fileUrl != null && !fileUrl.equals(lastBadHtml))
            result = true;

        return result;
    }

    /**
     * Ids for the managed dialogs: 2 shows the info and 3 shows the progress while it is fetched.
     */
    static final int DIALOG_TRACK_INFO_ID = 2; // dialog to show metadata
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once and reused by later showDialog calls until removeDialog
        // drops them; trackInfoView is kept so refreshTrackInfoViews can fill the reused view.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the info dialog in either way clears the flag, so it is
                                // not reopened after recreation.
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

            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel button or back button
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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

        // Runs on every showDialog call, which makes it the place where each info fetch starts and
        // where the info views are refreshed.
        if (id == DIALOG_TRACK_INFO_ID) {
            refreshTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;

                // Live streams get their metadata fetched unless their source equals lastBadHtml,
                // in which case the info is shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtmlUrl(item.source)) {
                        pendingTrackItem = item;

                        MetadataFetchTask.ResultListener listener = new Audio41099_TrackInfoResultListener(this, item);

                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.source});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    MetadataCallback listener = new Audio41099_TrackInfoMetadataCallback(this, item);

                    // Asset tracks are read through a file descriptor from the assets; other
                    // tracks are read by source through FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String fromUri = item.source;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Worked: folder "audio" and source "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3" as it is.
                            String assetPath = (assetFolder != null && !("".equals(assetFolder))) ? assetFolder + "/" + fromUri : fromUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // show the info that is known without the asset
                            if (mainHandler != null) {
                                mainHandler.post(new Audio41099_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.source});
                    }
                }
            } else {
                // Without an item, the progress dialog is removed on a later pass of the main
                // loop, with a toast.
                if (mainHandler != null) {
                    mainHandler.post(new Audio41099_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the settings screen, the flow continues with the storage permission only if
        // writing settings is now allowed and a request is still pending; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Settings may be written now, so continue with the storage permission
                if (permissionRequestGroup != -1 && permissionRequestItem != -1)
                    requestStoragePermission(permissionRequestGroup, permissionRequestItem);
            } else {
                permissionRequestGroup = -1;
                permissionRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without a telephony manager the device is assumed to be a phone
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setSound(int position, int ringtoneType) {
        // External storage must be mounted; otherwise a toast names the kind of sound that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(position))
                    playlistItem = playlist.getItem(position);

                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        // The item, its folder and the sound type are handed to
                        // SetRingtoneService, which works outside this screen.
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        setRingtoneService.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneService.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneService);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case 1:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case 2:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the codes 1, 2 and 4 are accepted; any other throws, so every caller passes
                // one of them.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            // Worked: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
            // URL item then gets a space and its source appended.
            trackDescription = item.title;
            if (trackDescription != null && trackDescription.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;

                String artist = item.artist;
                hasArtist = artist != null && artist.length() > 0;

                String album = item.album;
                hasAlbum = album != null && album.length() > 0;

                String year = item.year;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";

                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        } else if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear)
                            trackDescription += ", " + year;
                    } else if (hasYear) {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                }

                if (item.isUrl()) {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";

                    trackDescription += item.source;
                }

            } else {
                // Without a title the source alone is used; with neither, the empty text returns
                // "" from below.
                trackDescription = "";
                String selectUri = item.source;
                if (selectUri != null && selectUri.length() > 0)
                    trackDescription = item.source;
            }
        }

        // A non-empty description is wrapped in listening_to; an empty one stays empty.
        return trackDescription.length() > 0
                ? getString(R.string.listening_to, trackDescription) : "";
    }

    /* Click handler for media control buttons */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        // Play hands this screen's playlist to the service and plays its current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            // play
            if (audioService != null) {
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                {
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                }
                startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                String eventName = getEventName();
                String eventLabel = getString(R.string.Audio41099_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41099");
            }
        } else if (id == R.id.pause) {
            // pause
            if (audioService != null) {
                // Pause and stop are sent as service intents and only with a bound service.
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            // stop
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // prev
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // next
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, with a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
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

                default:
                    break;
            }
        }
    }

    // Shows the refresh progress, or defers it until the refresh menu item exists
    private void startPlaylistLoad() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress; the flag is cleared
            // because the request has been carried out.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else
            startProgressWhenActionReady = true;
    }

    private void stopPlaylistRefresh() {
        // Collapses the progress if the item exists and clears any deferred request, so a later
        // menu creation does not start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not playing this list: the bar is disabled and zeroed, the times read 0:00, the
            // title reads "no track" and the rows are redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Disable the progress bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is known, or none or "no
                    // track" is shown, so error texts and the like stay visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progressPos = 0;
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        progressPos = currentPos;
                        seekBar.setProgress(progressPos);
                        setCurrentTime(TimeFormatter.format(progressPos));
                    } else {
                        progressPos = 0;
                        seekBar.setProgress(progressPos);
                        setCurrentTime("0:00");
                    }

                    int durationPos = 0;
                    int totalDuration = audioService.getDuration();
                    // -1 means the duration is unknown; the total time then reads 0:00.
                    if (totalDuration != -1) {
                        durationPos = totalDuration;
                        setTotalTime(TimeFormatter.format(durationPos));
                    } else {
                        durationPos = 0;
                        setTotalTime("0:00");
                    }

                    // keep updating time display
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Update the progress bar's listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Loads the saved playlist; the playlist manager refreshes it when it is older than maxAge
    private void loadPlaylist(long maxAge) {
        Intent startIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.action.LOAD", null, this, Audio41099_PlaylistManager.class);
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41099_playlist.json");
        // maxAge goes to the manager in milliseconds.
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    private void savePlaylist() {
        Intent startIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41099.PlaylistManager.action.SAVE", null, this, Audio41099_PlaylistManager.class);
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41099_playlist.json");
        // The manager saves whatever is in its static slot, so the playlist is published before
        // the SAVE intent starts the service.
        Audio41099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        // Pause is shown only when playing and the service is on this list; exactly one of the two
        // buttons is visible after each call.
        if (playing && isPlayingCurrentPlaylist())
            showPause = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                // Sequential restores the shuffle icon in the inactive tint; SHUFFLE only recolors
                // the icon in the accent.
                case SEQUENTIAL: {
                    int shuffleIcon = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(getResources().getDrawable(shuffleIcon));
                    shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                // ONE_TRACK uses the repeat-one icon; every other mode uses the plain repeat icon,
                // in the accent for ALL_TRACKS and in the tint for OFF.
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String message) {
        // One Toast object is kept and given new text, and null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeStr) {
        // The view is looked up once and kept in the field; missing views are ignored.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeStr);
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeStr);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even without a title view, as other methods compare it with the
        // "no track" text and it is saved across recreation.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void hideProgressBlink() {
        // Stopping the blinker alone could leave the time hidden mid-blink, so it is made visible
        // again.
        if (progressBlinker == null || currentTimeView == null)
            return;

        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /* Whether the source's saved file exists in the audio cache service's storage. */
    private boolean isSavedFileOnDisk(String fileName) {
        // False whenever the cache service is not bound or the source is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /* Hands a newly loaded playlist to the audio service, keeping the track that is playing. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; when the service has no playlist
        // it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Both callers have already set the activity's playlist field to newPlaylist, so
                // this asks whether the service holds an equal list. If it does not, the method
                // returns and the service keeps its own list, unless isSamePlaylist reports the two as
                // the same playlist; in that case the new list takes over the service's current
                // track.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's current index is kept when it still names the service's
                    // current item; otherwise the new list is searched for that item, then for its
                    // source. Worked: the current item found at position 4 in the new list makes 4
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfSource(currentItem.source);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's player state before the service receives
                // it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
