/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives a bound playback
 * service and a bound cache service, and reacts to local broadcasts from those two services and
 * from a playlist manager service. The playlist is built from resource arrays, or loaded or
 * expanded by the playlist manager, then given to the adapter and shared with the playback
 * service, so that both can hold the same Playlist object. The receivers, service connections,
 * background cache task and click handlers all read and replace the shared fields playlist,
 * audioService and audioCacheService, and null-check them before use. onStart binds the services
 * and registers the receivers, and onStop saves the playlist, cancels background work, unbinds and
 * unregisters. Track info comes from a managed progress dialog whose prepare step starts a
 * background fetch, and the fetch's callbacks then open a second managed dialog.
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
 * The screen is its own click listener for the transport buttons, and also the adapter's row-click
 * and context-menu listener: refreshPlaylistView passes it three times to the PlaylistAdapter
 * constructor, so row taps come back as onTrackSelected and long presses come back as
 * populateContextMenu.
 */
public class Audio239929 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{

    /**
     * These ids go to showDialog and removeDialog. onCreateDialog builds a dialog for each id, and
     * onPrepareDialog fills it. Preparing DIALOG_GETTING_INFO starts the metadata fetch, and that
     * fetch later removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO      = 2;
    private static final int DIALOG_GETTING_INFO    = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one state object and it outlives recreation.
     * checkActivityState passes it to the base activity's check with the fixed argument "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Read only when a default share text is built, where it is handed to
     * NowPlayingFormatter.getTitle. It starts at -1.
     */
    int currentTrackIndex = -1;

    /**
     * pendingType holds one of the SET_*_REQUEST codes (1 to 3), and pendingItem holds the row it
     * applies to, while a permission prompt is open. Both are -1 when nothing is waiting. They are
     * saved in instance state so the request survives recreation, and they are reset to -1 after
     * every outcome.
     */
    private int pendingType = -1;
    private int pendingItem = -1;

    /**
     * The list being shown. It can be replaced by the playlist manager's cached copy when a load
     * or expand finishes, or by the playback service's own instance when that service already
     * holds the same playlist, so after connecting, the screen and the service may share one
     * object.
     */
    private Playlist playlist;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, or -1. It is used once: whichever
     * of onServiceConnected or refreshPlaylistView first runs with both a playlist and a service
     * present plays it if allowed and then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the first point where both the playlist and the service are available plays track
     * 0 and clears the flag. onCreate starts it as false.
     */
    private boolean startPlaybackPending;

    // Broadcast communication
    private LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver means it is registered. onStart creates and registers each one only when
     * it is null, and onStop unregisters and nulls it, so registrations stay paired across start
     * and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Status text
    private String statusText;

    // Receives broadcasts from playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the playlist manager's action. LOADED and EXPANDED both adopt the
         * manager's current playlist. NOT_LOADED falls back to expanding, SAVED does nothing, and
         * ERROR acts only on an expansion failure, by stopping the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the playlist shown
                // until now. It is true when the service holds no playlist yet or holds this same
                // one, and false when the service has no connection or is busy with another list.
                boolean previouslyPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored shuffle and repeat modes are read first and stamped onto the adopted
                // playlist, so the user's saved choices override whatever modes the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current playlist, the view and the service untouched.
                Playlist cached = Audio239929_PlaylistManager.getCurrentPlaylist();
                if (cached != null) {
                    playlist = cached;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track index and player state into the new list,
                    // then gives the list to the service. The view is refreshed after this, so
                    // rows show the merged position.
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager. The EXPANDED branch
                    // below skips this step, because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (previouslyPlaying) {
                        // The service gets the adopted list only if it was idle or on the same
                        // playlist, so a different list that is playing keeps its own. The start
                        // position is reset to 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerState();

                    // A paused service blinks the time display, as after a Paused broadcast.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) titleBlinker.start();
                    }

                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is built again through the
                // manager, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean previouslyPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cached = Audio239929_PlaylistManager.getCurrentPlaylist();
                if (cached != null) {
                    playlist = cached;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (previouslyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the spinner started by
                // expandPlaylist always ends with this broadcast.
                stopRefreshing();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field, so the error never changes the
                // title text. The extra must hold a PlaylistStatus name, because valueOf throws
                // IllegalArgumentException on any other string.
                String statusText = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }

    }

    // Receives broadcasts from playback service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback broadcasts are ignored whenever the service is missing or is playing a
            // different playlist. This keeps another list's progress and title off this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState. valueOf throws on an
                // unknown or missing name, and the player-type extra is read but not used.
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the track's title and the pause button, and resets the
                    // progress to 0 and 0:00 before any position broadcasts arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing calls updatePlayerState, which re-reads the duration and position
                    // from the service and starts the one-second progress updater again.
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        startTitleBlinking();
                        break;
                    // Paused starts the blinker; the other states stop it with the time shown.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    // Stopped resets the progress and shows the play button. The title is blanked
                    // unless it already shows the no_track text.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        startTitleBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows, because each row shows a playback or cache
                // state that depends on the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position sets the seek bar directly and is also formatted as
                    // the current time, so it uses the same units as the seek bar's max, which
                    // comes from getDuration.
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. For example, an empty
                // extra while stopped shows no_track, not a blank title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, clear the text instead of showing it
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // Extract our error message
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                // A missing error message leaves the current title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions. Both
     * branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Any of the four cache actions registered in onStart (STATUS_CHANGE, DOWNLOADED, DELETED,
     * LOADED) redraws every row. The rows read their cache state again as they bind.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

    }

    // Updates the cache state of the playlist items in the background
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services are reconciled. It must be set before execute,
         * because doInBackground dereferences it with no null check.
         */
        Audio239929 owner;

        /**
         * Runs off the main thread. For each playlist item the cache service knows about, it
         * brings the saved flag and status into line with the file on disk and with the service's
         * current track. It returns TRUE when any record changed, so onPostExecute redraws the
         * list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Both settings are read once per run, so a change made during a run takes effect
                // on the next run.
                boolean keepCached = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service is on another playlist, currentTrack is AudioItem.empty(),
                    // so no item in this list is taken for the current track.
                    boolean currentTrackIsOurs = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = (currentTrackIsOurs) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // The loop checks isCancelled on each item, so cancel(true) in onStop stops it
                    // within one item.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.source;
                            boolean currentTrackIsThis = item.isSameItem(currentTrack);
                            // Sources the cache service has not loaded are skipped entirely,
                            // including the playing-state update further down, which sits outside
                            // this block but still runs for them.
                            if (owner.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A record marked saved is unmarked when caching is disabled or
                                // its file no longer exists. For example, with keepCached true and
                                // the file deleted, setSaved(uri, false) runs and update becomes
                                // true.
                                if (cacheItem.saved) {
                                    if ((!keepCached) || (!owner.isCachedFile(uri))) {
                                        owner.audioCacheService.setSaved(uri, false);
                                        update = true;
                                    }
                                } else {
                                    // A finished download not yet marked saved becomes saved if
                                    // caching is enabled and the file exists. Otherwise its status
                                    // returns to READY. Either way the list needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if ((keepCached) && (owner.isCachedFile(uri))) {
                                            owner.audioCacheService.setSaved(uri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                        }
                                        update = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED record starts downloading, but
                                // only for downloadable items that are not live streams.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    // Queued for download
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        owner.audioCacheService.download(item.source);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // Audio item is marked as playing, but service thinks otherwise
                                    if ((!currentTrackIsOurs) || (!currentTrackIsThis)) {
                                        // The record says PLAYING or STREAMING, but this item is
                                        // not the service's current track, so it is marked
                                        // STOPPED. For example, a record left PLAYING from an
                                        // earlier session is corrected here.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // Now update playing status of our active track
                            if ((currentTrackIsOurs) && (currentTrackIsThis)) {
                                // For the current track, the record follows the service: STREAMING
                                // or PLAYING while playing, and PAUSED while paused. A stopped
                                // current track keeps whatever status it has.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // We don't know anything about the playback service. Assume nothing is playing
                    int size = owner.playlist.size();
                    // Without a playback service, only the saved and downloaded reconciliation
                    // runs. No auto-download starts and no playing status is changed.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.source;
                            if (owner.audioCacheService.isLoaded(uri)) {
                                // Update status as appropriate for saved or downloading locations
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if ((!keepCached) || (!owner.isCachedFile(uri))) {
                                        owner.audioCacheService.setSaved(uri, false);
                                        update = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if ((keepCached) && (owner.isCachedFile(uri))) {
                                            owner.audioCacheService.setSaved(uri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                        }
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            // The result is boxed because the raw AsyncTask type passes results as Object, and
            // onPostExecute unboxes it again.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The list is redrawn only when the run was not cancelled,
            // something changed, and the recycler still exists.
            boolean update = ((Boolean) result).booleanValue();
            if ((!isCancelled()) && (update) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    // Used for retrieving metadata
    private View trackInfoView;
    /**
     * The track-info fields are filled by setTrackInfo or clearTrackInfo, read by
     * refreshTrackInfoViews, and written to instance state, so the info dialog shows the same text
     * and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved under "GettingTrackInfo", and restoring a
     * non-null value makes onCreate treat a fetch as in progress.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch task. onDestroy and cancelling the progress dialog both cancel it.
     * showTrackInfo and applyTrackInfo clear it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Saved and restored with the instance state. hasNewMetadata compares a stream's source
     * against it to decide whether to fetch again.
     */
    volatile String lastMetadataHtml;
    /**
     * True while the track-info dialog is showing. The dialog's OK button and cancel clear it.
     * onCreate restores it and uses it to choose the playlist load's max age.
     */
    boolean showingTrackInfo;

    /**
     * Icon tints used until applyThemeColors replaces them from the toolbar theme. The primary
     * color marks active controls, and the secondary color marks the inactive shuffle and repeat
     * indicators.
     */
    private int primaryColor = 0xDFFFFFFF;      // For icons
    private int secondaryColor = 0xDFFFFFFF;    // For icons
    /**
     * Set by applyColors and used as the background of the music-controls bar.
     */
    private int controlsBackgroundColor;

    // Playlist views
    protected RecyclerView recyclerView;
    /**
     * saveListState reads the first fully visible row from this manager, and refreshPlaylistView
     * scrolls it back to the stored "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    // Service connection
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared only in onStop. Together with serviceBound, it stops
     * onStart from binding a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * The playback service connection. On connect, the screen and the service agree on one
     * playlist and any pending autoplay runs. On disconnect, only the bound flag is cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get can yield null. Every
            // later use of audioService in this method checks for null first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is known. The earlier call in
            // onStart ran without it and showed a stopped state.
            updatePlayerState();

            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) titleBlinker.start();
            }

            // Share this playlist with the audio service
            if ((playlist != null) && (audioService != null)) {
                // There are three cases. The service is empty, so it takes this playlist. It holds
                // the same playlist, so this screen adopts the service's object. It is busy with
                // another list, so both keep their own.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // If audio service no playlist, or the playlist is empty, transfer playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Both playlists are the same, so share the service's playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    // The adapter is switched to the service's instance as well, so rows read the
                    // same current index and state the service updates.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The autoplay track plays only if the service is stopped, or is paused on a
                // different playlist. For example, with autoplay index 3 while the service is
                // paused on this same list, nothing plays and the index is still cleared.
                if (autoPlayTrackIndex >= 0) {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences on every connection, whichever
            // sharing case ran above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader metadataLoader;
    /**
     * The cache service connection. On connect it names the service's current cache file and asks
     * it to merge the per-screen cache file. On disconnect it clears the bound flag and the
     * metadata loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Both calls run on every connection, that is, after each onStart bind. The current
            // file is named before the merge is requested.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239929_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    // Blinks the current time display
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        // Each tick flips the current-time view's visibility. titleBlinkVisible starts false, so
        // the first tick hides the view and the next shows it. Nothing happens until
        // setCurrentTime has looked up the view.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }

    });
    /**
     * Tells the next blink tick whether to show the time (true) or hide it (false). It is flipped
     * after each tick.
     */
    private boolean titleBlinkVisible = false;

    // Controls
    private SeekBar seekBar;
    /**
     * Views are looked up lazily by the setters that use them. onStop and playTrack set
     * trackTitleView to null, so the next lookup finds the current view and updatePlayerState
     * rewrites the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Progress updater
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time once, then reposts itself on the seek bar every 1000 ms for as
     * long as the service is playing, so it ends without being removed once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int progress = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position. The time then shows
                // 0:00, and the seek bar, like any ProgressBar, clamps the negative progress to
                // its minimum.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                // If our service is still playing, keep updating
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Toast
    private Toast toast = null;

    // Options menu
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is true for playlists that the manager
     * can expand, and it is saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a startRefreshing request made before the menu existed. onCreateOptionsMenu starts
     * the spinner later if this is still true.
     */
    private boolean startProgressWhenReady;
    /**
     * Chooses between manager expansion and a local build from resources. It also gates the reload
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    // Menu and context options
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide which context-menu entries appear, and onContextItemSelected checks them
     * again. With the values here, only share is offered among the sound and share entries.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the row context-menu share entry. shareOptionEnabled controls the
     * share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Display rotation recorded in onCreate. It stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Delegates to the shared static state object, passing the fixed argument "none".
     */
    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    /**
     * The list of activity classes comes from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239929_activity_title);
    }

    /**
     * audio_main must contain a RecyclerView with id recycler, because onCreate uses it without a
     * null check.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The steps run in order. The controls stub is inflated and the buttons wired, then the list
     * set up and saved state restored, and then the playlist comes from one of three sources
     * before the ad, rotation and theme colors are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create broadcaster
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure action bar
        setActivityTitle(R.string.Audio239929_activity_title);

        // Create controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating replaces the stub in the view hierarchy with the music_controls layout, so the
        // button lookups below find views inside it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from the music_controls layout
            // rather than overriding it.
            stub.setInflatedId(View.NO_ID);
            // Hide the stub if the controls could not be inflated
            View result = stub.inflate();
            // Hides the stub when inflation returned no view.
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Enable play control
        if (playButton == null) {
            // Each lookup runs only if the field is still null, and each listener is set only if
            // the view exists.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Enable pause control
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Enable skip previous control
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        // Enable skip next control
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Enable stop control
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Enable shuffle indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        // Enable repeat mode indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Setup playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row layout does not change the RecyclerView's own size, so the fixed-size flag lets
        // it skip relayout when the items change.
        recyclerView.setHasFixedSize(true);
        // layoutManager is kept in a field so saveListState and refreshPlaylistView can read and
        // restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore instance if one exists
        long playlistMaxAge = 24 * 60 * 60 * 1000;  // 24 hours
        // True when the info dialog was showing or a fetch was in progress before recreation. In
        // that case, the playlist load below asks for a max age of 0 instead of 24 hours
        // (86,400,000 ms).
        boolean gettingInfo = false ;
        // The keys restored here mirror those written in onSaveInstanceState. A missing Bundle
        // leaves every field at its declared default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingInfo = showingTrackInfo;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle also stores the text back into statusText, which several handlers
                // compare against the no_track string.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Defaults of -1 mean no permission request was waiting when the state was saved.
            pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItem = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is absent, the value is -1, meaning no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The pending-start flag is always cleared here, and nothing in onCreate sets it again.
        startPlaybackPending = false;
        // There are three paths. If the manager is idle and the list is expandable, a load is
        // requested, and the manager replies by broadcast. If the manager is idle and the list is
        // not expandable, the list is built locally from four resource arrays. If the manager is
        // active, its current playlist is taken and, while expanding, the spinner is shown.
        if (!Audio239929_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239929_track_types, R.array.Audio239929_track_files);
            if (playlistExpandable) {
                // Expand on server
                needRefreshAction = true;
                // With the info dialog showing or a fetch pending, the max age is 0, and otherwise
                // 24 hours. The playlist arrives later through PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !gettingInfo ? playlistMaxAge : 0);
            } else {
                // Build the playlist locally from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist. Keeping the two identical keeps
                // locally built and expanded playlists under one id.
                builder.id = "Audio239929/playlist_351664_214224_239929";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio239929_track_files,
                        R.array.Audio239929_track_titles,
                        R.array.Audio239929_track_descriptions,
                        R.array.Audio239929_track_types);
                // The modes come from the stored preferences, so a locally built list starts in
                // the user's saved shuffle and repeat state.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // This can be null while the manager is still working. The view is then left empty
            // until the manager's broadcast supplies the list.
            playlist = Audio239929_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) refreshPlaylistView();
            // On a fresh start the expandable flag is recomputed. After recreation, the values
            // restored from the Bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239929_track_types, R.array.Audio239929_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio239929_PlaylistManager.isExpanding(this)) {
                // Expansion is still running, so show progress
                startRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into the frame from the layout. refreshAds repeats this call.
        AdManager.loadAd(this, contentAdFrame, AdConfig.AdPlacement.CONTENT);

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, and then rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 tells applyThemeColors to read the primary color from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Applies the primary tint to the play, pause, previous and next buttons and to the title and
     * time texts, and the secondary tint to the shuffle and repeat indicators. A value of -1 means
     * the color is taken from the toolbar theme. That value is also opaque white (0xFFFFFFFF), so
     * passing that color gives the theme color.
     */
    private void applyThemeColors(int newPrimaryColor) {
        // Change tint of play, pause buttons and track title
        if (newPrimaryColor == -1) {
            // A theme id of 0 means the toolbar_theme attribute is unset, and the primary color
            // then keeps its previous value.
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeResId));
            }
        } else {
            primaryColor = newPrimaryColor;
        }
        // The secondary color equals the primary color unless the toolbar theme provides an
        // inactive color derived from the primary.
        secondaryColor = primaryColor;

        // Secondary color from the toolbar theme
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeResId), primaryColor);
        }

        // These tints may be changed again by updateShuffleIndicator and updateRepeatIndicator,
        // which pick primary or secondary according to the current mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setTextColor(primaryColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }

    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The text color is always
     * passed on, and there -1 again means the theme color is used.
     */
    @Override
    protected final void applyColors(int newToolbarColor, int newPrimaryTextColor) {
        if (newToolbarColor != -1) {
            controlsBackgroundColor = newToolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(newPrimaryTextColor);
    }

    /**
     * Lower-casing "Audio" gives "audio", so this always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Paired with onStop. It binds the playback service, registers the four receivers, starts and
     * binds the cache service, and then refreshes the controls. Each step is skipped when its flag
     * or field shows it was already done.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Now start and connect to the service
        if ((!serviceBound) && (!serviceBinding)) {
            // The flag is set before the asynchronous bind, so a second onStart before
            // onServiceConnected does not bind twice.
            serviceBinding = true;
            // The START action intent carries player type 0. BIND_AUTO_CREATE creates the service
            // if it is not already running.
            Intent playerIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from player
        if (audioServiceReceiver == null) {
            // Create filter for player messages
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, matching the pattern used for all four receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive broadcasts from ringtone service
        if (setRingtoneReceiver == null) {
            // Create filter for ringtone messages
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for playlist broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.broadcast.ERROR");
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
            // The flag takes bindService's result. onStop unbinds the cache connection only when
            // this is true.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered regardless of whether the cache bind succeeded. Cache broadcasts still redraw
        // the rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The service is usually not connected yet, so this shows the stopped state until
        // onServiceConnected calls it again.
        updatePlayerState();
    }

    /**
     * Only expandable playlists are refreshed when the screen returns from being stopped. EXPANDED
     * status re-expands, SAVED status reloads with a 24-hour max age, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239929_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand playlist on server
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load saved playlist
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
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
     * Stores the scroll position and playback position before the screen goes into the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // This write commits synchronously.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentAdFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdFrame, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The playlist is saved first, then the cache task cancelled, the playback service unbound,
     * the receivers unregistered and the cache service unbound. The save is skipped while the
     * manager is loading or expanding, so it cannot overwrite that result with this screen's list.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save our playlist, if applicable
        if ((playlistExpandable) && (playlist != null) && (!Audio239929_PlaylistManager.isLoadingOrExpanding(this))) {
            savePlaylist();
        }

        // Stop cache task if one is running
        if (cacheTask != null) {
            // cancel(true) lets doInBackground's isCancelled checks end the loop, and
            // onPostExecute will not redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from services
        if ((serviceBound) || (serviceBinding)) {
            // serviceBinding is cleared only here. A bind still in flight at onStop, or one whose
            // service has disconnected, is released as well.
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop our receivers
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
        // Unbinds only if onStart's bindService reported success, which keeps bind and unbind
        // calls paired.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Force reinitialization
        trackTitleView = null;
        // Clearing these makes the next updatePlayerState look up the views again and rewrite the
        // title.
        seekBar = null;

        // Collapses any spinner and clears the deferred request, so a stopped screen does not keep
        // a stale refresh state.
        stopRefreshing();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base teardown. The
     * blinker is stopped, so it does not keep toggling a view that is being destroyed.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Marks that a configuration-change retain is in progress. onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is written only while the
     * info dialog is showing, so onCreate otherwise falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // The dialog's scroll view gives the live offset, which is copied into
            // trackInfoScrollY before saving.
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingType);
        outState.putInt("PendingPermissionTrack", pendingItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a fresh, empty playlist with this screen's id and modes as its current
     * playlist, then asks it to fill the list from the four resource arrays and save it. The
     * spinner it starts is stopped by a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or by
     * onStop.
     */
    private void expandPlaylist() {

        // Expand on server
        Intent playlistIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239929_PlaylistManager.class);

        // The builder carries the same id as the local build in onCreate, so both kinds of list
        // compare as the same playlist by id.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239929/playlist_351664_214224_239929";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // setCurrentPlaylist runs before startService. By the time the manager handles the EXPAND
        // intent, the new shell is already its current playlist.
        Audio239929_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239929_track_files);
        playlistIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239929_track_titles);
        playlistIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239929_track_descriptions);
        playlistIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239929_track_types);
        playlistIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239929_playlist.json");
        // The same file name as loadPlaylist and savePlaylist, so the next load finds what this
        // expansion saves.
        playlistIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Shows the spinner now, or defers it until the menu exists.
        startRefreshing();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row and runs any pending autoplay. It does nothing without a recycler view.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // Create adapter if it doesn't already exist
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239929);
            // The screen is passed three times, as context, context-menu listener and item-click
            // listener, so the adapter calls back into it.
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll to previous position, if one exists
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved "listIndex" written by saveListState, or 0. For example, a user who left
            // at row 12 returns to row 12.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // See if we need to play or start service
        if (playlist != null) {
            // Autoplay and the pending start run only when the service is connected. Otherwise
            // both are left for onServiceConnected.
            if (audioService != null) {
                // If auto-play requested, start the audio service on the specified track
                if (autoPlayTrackIndex >= 0) {
                    // As in onServiceConnected, a track already playing, or paused on this same
                    // list, is not interrupted.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (startPlaybackPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(0);
                    }
                }
                // Cleared only when a service exists, so with no service the request survives
                // until onServiceConnected.
                startPlaybackPending = false;
            }
        }

    }

    /**
     * Called by the adapter when a row is tapped. A negative position is a non-track row and is
     * ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Ignore click on what looks like a header
        if (position < 0) return;

        // Start playing selected track
        playTrack(position);

        // Log play event for selected track
        getEventName();
        getString(R.string.Audio239929_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239929");
    }

    /**
     * Sets the playlist's current index, then looks up the item through the adapter. Only when
     * that item exists and the service is connected does it give the service this playlist and
     * send a play intent with the index. Without a service, only the local index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter rather than the playlist, so the position must be valid
        // for the adapter's list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            // Start audio player service now
            if (audioService != null) {
                // We want to play the track in this list
                audioService.setPlaylist(playlist);
                // Each explicit play starts at position 0, with resume turned off.
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                // The intent is built from the service's own play action and class, so the running
                // service instance receives it.
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the cached view makes the next updatePlayerState rewrite the title for
                // the new track.
                trackTitleView = null;

                // If the service is not bound, binding with the play intent lets
                // onServiceConnected refresh the controls. If it is bound, they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerState();
                }
            }
        }
    }

    /**
     * One preferences file holds both the REPEAT_MODE and PLAYLIST_MODE keys, and both applying
     * and reading the modes use it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service, the playlist and the indicator, then stores it with a
     * synchronous commit. A non-empty message is shown as a toast, and the menu actions pass null.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // A synchronous commit means a getRepeatMode call right after this already sees
                // the new value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling when the mode is
     * SHUFFLE. The service's list is shuffled only when it does not hold the same items as ours,
     * so a single shared list is not shuffled twice.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist, the service's list is always shuffled. If the two lists
                // are one shared object, hasSameItems is expected to be true, and only the first
                // shuffle happens.
                boolean shuffleNeeded = (playlist != null) ? !servicePlaylist.hasSameItems(playlist) : true;
                if (shuffleNeeded) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name defaults to OFF, and valueOf throws on an unknown stored name. The fallbacks
     * to the playlist, the service and OFF run only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // For example, a stored "ALL_TRACKS" gives RepeatMode.ALL_TRACKS.
            String storedRepeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedRepeatMode);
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
     * Mirrors getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String storedShuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedShuffleMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's player-state name and its current index
     * in this screen's own preferences. Only the row is read back in the shown code, by
     * refreshPlaylistView.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // The first completely visible row is used, so a half-scrolled top row is not restored
            // as the first row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and is stored as row 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Also store the playback state and current track
                    if (playlist != null) {
                        // playerState.name() requires a non-null player state on the playlist.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items. The refresh item
     * is stored so startRefreshing and stopRefreshing can expand or collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // See if enabling share in options menu
        if (shareOptionEnabled) {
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


        // A spinner requested before the menu existed (startProgressWhenReady) starts here, once
        // the refresh item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds the shared menu items, and its result becomes this method's result.
        return super.addCommonMenuItems(menuInflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem shuffleModeItem = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                // A null repeat mode would throw here, but getRepeatMode falls back to OFF when
                // preferences are missing.
                switch (repeatMode) {
                    case ONE_TRACK: repeatModeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatModeId = R.id.repeat_mode_all; break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, the shuffle and repeat modes, go-to-current, share and refresh. Unhandled
     * items, and any item that leaves handled false, also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
        case R.id.stop:
            // Stop the player if we're connected to the service
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            // handled is set even without a service, so the base class never sees this stop item.
            handled = true;
            break;
        // The shuffle cases leave handled false, so the base class also receives these items after
        // the mode is applied.
        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Repeat items are handled only when a playlist exists. Without one, the mode is neither
        // applied nor stored.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // This action always shows the no_current_track toast and does not scroll the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The share text comes from one of three sources. The first is the service's now-playing
        // title plus the track URL. The second is buildShareText on this playlist's current item.
        // The third is a default built from NowPlayingFormatter. For example, title T with URL
        // item U gives listening_to(T), a space, then U.
        case R.id.share: {
            String shareText = "";
            // A now-playing text equal to the no_track string is not shared, although a URL can
            // still be.
            if ((audioService != null) && (audioService.hasTrack())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isUrl())) {
                    String url = currentItem.source;
                    if (shareText.length() > 0) shareText += " ";
                    shareText += url;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // A current index of -1 skips this, leaving the default text.
                shareText = buildShareText(playlist.getCurrentItem());
            }
            // The default applies whenever the earlier steps produced nothing.
            if (shareText.length() == 0) {
                // Create default share text
                shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        // The scroll position is saved before re-expanding, so refreshPlaylistView can restore it
        // when the new list arrives.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio239929_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio239929");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;
        }

        // handled short-circuits, so the base class runs only for items this switch left
        // unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a connected service whose playlist matches this one by isSamePlaylist. Most
     * playback broadcasts and controls are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id is
     * the action, and onContextItemSelected decodes both. Invalid positions and a missing playlist
     * produce no menu.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position))) return;
        // Show track info menu item
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a real item. A null item gets a generic header and no
            // info entry.
            menu.add(SUBMENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Groups 1 to 4 are ringtone, notification, alarm and share. The ringtone entry also needs
        // telephony.
        if ((ringtoneEnabled) && (hasTelephony())) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

        // Remote files are downloaded to the audio cache (SUBMENU_CACHE then plays it,
        // SUBMENU_CACHE_QUEUE only downloads), cancelled while queued or downloading and deleted
        // from it once there.
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
            // With no cache service, an empty cache record stands in for the track's state.
            CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.source) : CacheItem.empty();
            // The entries offered follow the cache state: delete when saved, cancel when queued or
            // downloading, and otherwise download-and-play plus download-only.
            if (cacheItem.saved) {
                menu.add(SUBMENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            } else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(SUBMENU_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(SUBMENU_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(SUBMENU_CACHE_QUEUE, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Reverses populateContextMenu: the item id is the row position and the group id picks the
     * action. Any handled group returns true. Unknown groups, and items with id -1, go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 is not a row position, so the base class handles the item.
        if (position == -1) return super.onContextItemSelected(item);

        int submenu = item.getGroupId();
        switch(submenu) {
        // Setting a sound needs system-settings write access first and storage permission second.
        // Without the first, the settings prompt starts the chain, and onActivityResult continues
        // it.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    // Check storage permission before setting ringtone
                    requestStoragePermissionAndSet(SET_RINGTONE_REQUEST, position);
                } else {
                    // Ask for settings permission first
                    requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    // Check storage permission before setting notification sound
                    requestStoragePermissionAndSet(SET_NOTIFICATION_SOUND_REQUEST, position);
                } else {
                    // Ask for settings permission first
                    requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    // Check storage permission before setting alarm sound
                    requestStoragePermissionAndSet(SET_ALARM_SOUND_REQUEST, position);
                } else {
                    // Ask for settings permission first
                    requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, position);
                }
            }
            break;
        // Uses buildShareText for the chosen row, falling back to the default text. A missing item
        // or playlist shows an error toast instead of sharing.
        case 4:
            if (shareEnabled) {
                // Get url and title of selected track
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String shareText = buildShareText(audioItem);

                        // Create default share text
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
        // pendingAudioItem.
        case SUBMENU_TRACK_INFO:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingAudioItem = trackItem;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            break;
        case SUBMENU_CACHE:
            // Download the track, then play it
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                    // Each PendingIntent takes a fresh request code. Without FLAG_UPDATE_CURRENT, an
                    // existing PendingIntent that matches is returned with its old extras, so distinct
                    // codes keep each track's play intent separate. Both are immutable, as Android 12
                    // and later require a mutability flag.
                    int requestCode = RequestCodes.next();
                    int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
                    Playlist pl = playlist;
                    String title = audioItem.title;
                    Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    if (pl != null) {
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", pl.id);
                    }
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239929_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                    }
                    // Add intent to load playlist in case it isn't available, should service be restarted
                    Intent loadIntent = Audio239929_PlaylistManager.createLoadIntent(this, "Audio239929_playlist.json");
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                    // Both PendingIntents target the service. The cache service receives this
                    // autoplay intent to send once the download is done.
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, flags);
                    if (autoplayIntent != null) {
                        // With a bound cache service, the download is queued directly. Otherwise
                        // the service is started with a DOWNLOAD intent carrying the same source,
                        // the autoplay flag and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.source, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getString(R.string.Audio239929_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio239929");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // A download with no autoplay: directly when bound, or through a DOWNLOAD intent with
        // AUTOPLAY false.
        case SUBMENU_CACHE_QUEUE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                    // The same downloadable, non-live check as the menu builder applies again
                    // here.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.source);
                    } else {
                        // We'll have to start the service to download
                        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service. Without one, the selection does nothing.
        case SUBMENU_CACHE_CANCEL:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.source);
                }
            }
            break;
        // Play and resume both go through playTrack, which restarts the row from position 0.
        case SUBMENU_PLAY:
            playTrack(position);
            getEventName();
            getString(R.string.Audio239929_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio239929");
            break;
        case SUBMENU_RESUME:
            playTrack(position);
            getEventName();
            getString(R.string.Audio239929_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio239929");
            break;
        // Acts only when the row is the current track of this playlist in the service, so pausing
        // another row has no effect.
        case SUBMENU_PAUSE:
            if ((audioService != null) && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case SUBMENU_STOP:
            if ((audioService != null) && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        // When the row is the service's current track, the service seeks to 0 and the cache
        // position is reset. For any other row, only the cached position is reset. The list
        // redraws when either happened.
        case SUBMENU_RESET:
            if ((audioService != null) && (playlist != null)) {
                boolean progressReset = false;
                if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                    progressReset = true;
                } else if (audioCacheService != null) {
                    // For example, a non-current row with a stored position of 90 seconds is set
                    // back to 0 for its source.
                    audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        case SUBMENU_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(audioItem.source);
                    } else {
                        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Context-menu group ids. They must stay distinct from groups 1 to 4 used for the sound and
     * share entries, because onContextItemSelected switches on the group alone.
     */
    private static final int SUBMENU_TRACK_INFO = 6;
    private static final int SUBMENU_CACHE = 11;
    private static final int SUBMENU_CACHE_QUEUE = 12;
    private static final int SUBMENU_CACHE_CANCEL = 13;
    private static final int SUBMENU_PLAY = 14;
    private static final int SUBMENU_RESUME = 15;
    private static final int SUBMENU_PAUSE = 16;
    private static final int SUBMENU_STOP = 17;
    private static final int SUBMENU_RESET = 18;
    private static final int SUBMENU_DELETE = 19;

    /**
     * Records the request, then either shows a rationale dialog, asks for WRITE_EXTERNAL_STORAGE
     * directly, or, if it is already granted, sets the sound at once and clears the request.
     */
    private void requestStoragePermissionAndSet(final int type, final int position) {
        pendingType = type;
        pendingItem = position;

        // Verify that the user has granted permission to read/write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK starts the system permission request. Cancel, any other button, or dismissing
                // the dialog drops the pending request.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request permission to write to external storage
                            ActivityCompat.requestPermissions(Audio239929.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                            // The request code is pendingType, so onRequestPermissionsResult can
                            // tell which sound type to set.
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Unset pending action
                            pendingType = -1;
                            pendingItem = -1;
                            break;

                        default:
                            // Unset pending action
                            pendingType = -1;
                            pendingItem = -1;
                            break;
                        }
                    }
                };
                // Back or outside-tap dismissal clears the pending request, just as the cancel
                // button does.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Unset pending action when user cancels permission dialog
                        pendingType = -1;
                        pendingItem = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                // A rationale dialog with OK and Cancel buttons that share one click listener.
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // OK, we have storage permission, invoke operation
            switch (type) {
            // Permission is already held, so the sound is set immediately. The pending fields are
            // cleared afterwards for every type.
            case SET_RINGTONE_REQUEST:
                setAsSound(position, RINGTONE_TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND_REQUEST:
                setAsSound(position, RINGTONE_TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND_REQUEST:
                setAsSound(position, RINGTONE_TYPE_ALARM);
                break;
            }
            // Unset pending action
            pendingType = -1;
            pendingItem = -1;
        }
    }

    /**
     * The OK and Cancel buttons both use the same listener, which tells them apart by the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the pending sound type. The sound is set for the stored pendingItem only
     * if the first permission was granted. The pending fields are cleared after every result,
     * including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case SET_RINGTONE_REQUEST:
            // An empty grantResults array, which happens when the request is interrupted, counts
            // as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItem, RINGTONE_TYPE_RINGTONE);
            }
            break;
        case SET_NOTIFICATION_SOUND_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItem, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
        case SET_ALARM_SOUND_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItem, RINGTONE_TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Unset pending action
        pendingType = -1;
        pendingItem = -1;
    }

    /**
     * Records the request and explains why system settings access is needed. OK opens the system's
     * write-settings page for this package, and the result returns through onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingItem = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI limits the settings page to this application's own entry.
                    intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                    // Request code 50 lets onActivityResult tell this return apart from others.
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Unset pending action
                    pendingType = -1;
                    pendingItem = -1;
                    break;

                default:
                    // Unset pending action
                    pendingType = -1;
                    pendingItem = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Unset pending action when user cancels permission dialog
                pendingType = -1;
                pendingItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Write-settings is a runtime grant only from Android M onward. On earlier versions it is
     * always available.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    // Called after getting additional metadata in a background thread
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingAudioItem = null;
        // The handler is a final field that is initialized when declared, so it is non-null here
        // and the post always runs.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next info request
                    // builds a new one and prepares it again.
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Logs whether the stream's source differs from lastMetadataHtml.
                    if (hasNewMetadata(audioItem.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and any stream metadata. Artist, album and year are
     * always blanked here, and the description always comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // The empty-metadata check compares against StreamMetadata.empty() by reference.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is shown below the item title after a blank line. For
            // example, item "A" and song "S" give "A", two line separators, then "S".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero streamStatus reads as online. The listener counts and bitrate follow, one
            // per line.
            trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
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
        if (pendingAudioItem != null) {
            pendingAudioItem.artist = trackInfoArtist;
            pendingAudioItem.album = trackInfoAlbum;
            pendingAudioItem.year = trackInfoYear;
        }
        pendingTask = null;
        pendingAudioItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; the
     * dialog is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        if ((showingTrackInfo) && (trackInfoView != null)) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // Set title
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Show and update artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream and description sections all follow the same rule: a
            // non-empty value shows its heading, divider and text, and an empty or null value
            // hides all three with GONE.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }
            // Show and update album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (album != null) album.setVisibility(View.GONE);
            }
            // Show and update year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (year != null) year.setVisibility(View.GONE);
            }
            // Show and update shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcast != null) shoutcast.setVisibility(View.GONE);
            }
            // Show and update description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    // Scroll to saved position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Only the description section restores the scroll offset, so an item with no
                    // description opens at the top.
                    if (scrollView != null) {
                        // Posting waits until layout has run. Scrolling before that could be
                        // clamped to 0, because the content height is not known yet.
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
                if (description != null) description.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null source that differs from lastMetadataHtml. A null source never counts
     * as new.
     */
    private boolean hasNewMetadata(String uri) {
        return (uri != null) && (!uri.equals(lastMetadataHtml));
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. onPrepareDialog
     * refreshes them on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The info view is inflated anew with each dialog, and refreshTrackInfoViews and
            // onSaveInstanceState read it through this field.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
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
        case DIALOG_GETTING_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops and forgets the fetch and removes the dialog so the next
                    // request rebuilds it. With no task pending, the dialog is only dismissed.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingAudioItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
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

    /**
     * For the info dialog, this refreshes the views. For the progress dialog, it starts one of
     * three fetches, for live-stream metadata, a bundled asset, or any other source. Each fetch
     * reports back through a callback object that holds this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            refreshTrackInfoViews();
            break;
        case DIALOG_GETTING_INFO: {
            // The item set by the context menu, or restored from instance state. Null leads to the
            // unable-to-get-info path below.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream already fetched under lastMetadataHtml is not fetched again, and
                    // its current info is shown with empty metadata.
                    if (hasNewMetadata(audioItem.source)) {
                        pendingAudioItem = audioItem;
                        MetadataFetchTask.ResultListener metadataCallback = new Audio239929_TrackInfoResultListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                        pendingTask = task;
                        task.execute(new String[] { audioItem.source });
                    } else {
                        // Display current info
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // Non-stream items are read through a file-info callback, from an asset
                    // descriptor or from the source path.
                    pendingAudioItem = audioItem;
                    MetadataCallback fileInfoCallback = new Audio239929_TrackInfoMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileInfoCallback);
                        pendingTask = task;
                        try {
                            // Prepend path to asset filename
                            String fileName = audioItem.source;
                            String path = playlist != null ? playlist.folder : null;
                            // For example, folder "audio" and source "a.mp3" give "audio/a.mp3". A
                            // null or empty folder leaves "a.mp3".
                            String assetName = ((path != null) && (!"".equals(path))) ? path + "/" + fileName : fileName;
                            // openFd throws IOException for a missing or compressed asset. The
                            // catch below then posts the fallback runnable, which shows info
                            // without the file's tags.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            if (handler != null) {
                                handler.post(new Audio239929_TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are read directly from their
                        // source string.
                        FileInfoTask task = new FileInfoTask(fileInfoCallback);
                        pendingTask = task;
                        task.execute(new String[] { audioItem.source });
                    }
                }
            } else {
                // With no item to describe, a runnable reporting the failure is posted and the
                // failure is logged.
                if (handler != null) handler.post(new Audio239929_UnableToGetTrackInfoRunnable(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
        }
    }

    /**
     * Code 50 marks the return from the settings screen. Codes 1 to 3 are both the permission
     * request codes and the pendingType values.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;

    // Sound types passed to the ringtone service
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * getTypeName maps each of these three to a display string and throws for any other value.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * After the settings screen, the chain continues to the storage permission check if access was
     * granted and a request is still pending. If access was not granted, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // The request could already have been cleared, for example by a permission result,
                // so both fields are checked.
                if ((pendingType != -1) && (pendingItem != -1)) {
                    // Check storage permission before setting sound
                    requestStoragePermissionAndSet(pendingType, pendingItem);
                }
            } else {
                // Unset pending action when user fails to grant WRITE_SETTINGS
                pendingType = -1;
                // The base class still receives the result after this.
                pendingItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
     * disables the ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and that the item is not a live stream, and for ringtones that telephony exists. It
     * then passes the item, folder and sound type to SetRingtoneService. Each failed check shows
     * its own toast.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get selected item
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    // A stream can't be set as sound
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasTelephony()) && (type == RINGTONE_TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Set as sound in the ringtone service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the whole item together with the playlist
                            // folder, so it can locate a file relative to that folder.
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private String getTypeName(int type) {
        switch (type) {
        case RINGTONE_TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RINGTONE_TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RINGTONE_TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        // Only the three RINGTONE_TYPE constants are accepted.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Example: title "T", album "A", empty artist, year "Y" and file "f.mp3" give "T (A, Y)
     * f.mp3". A non-empty result is wrapped in the listening_to string; an empty result stays
     * empty.
     */
    private String buildShareText(AudioItem item) {
        // Stays empty for a null item, or for an item with neither title nor source. The caller
        // then chooses a default.
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean includeAlbum = (album != null) && (album.length() > 0);
                boolean includeArtist = (artist != null) && (artist.length() > 0);
                boolean includeYear = (year != null) && (year.length() > 0);
                if ((includeAlbum) || (includeArtist) || (includeYear)) {
                    title += " (";
                    if (includeAlbum) {
                        title += album;
                        if (includeArtist) {
                            title += ", " + artist;
                        }
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeArtist) {
                        title += artist;
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeYear) {
                        title += year;
                    }
                    title += ")";
                }
                // URL items append their source after a space. For example, "T" with source U
                // gives "T U". Non-URL items share only the decorated title.
                shareText = item.isUrl()
                        ? ((title.length() > 0) ? title + " " : title) + item.source
                        : title;
            } else {
                // Without a title, share the filename
                String fileName = item.source;
                // Without a title, the raw source string is shared.
                if ((fileName != null) && (fileName.length() > 0)) {
                    shareText = item.source;
                }
            }
        }

        // Return share text wrapped in "listening to [] text ", unless it is empty
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Handles the transport and indicator buttons. Previous and next go to the service only while
     * it plays this playlist. Otherwise they just move this list's current index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Start audio player service now
                if (audioService != null) {
                    // We want to play the current track in the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // This local value shadows the field. The service plays this playlist's
                    // current index, or 0 when there is no playlist.
                    int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    // Log play event for selected track
                    getEventName();
                    getString(R.string.Audio239929_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239929");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Without the service on this list, previous only moves the highlighted row and
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                // For example, two taps from OFF give ALL_TRACKS.
                switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the menu exists, and always clears any deferred start.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call. When the service plays this playlist, it loads the
     * duration, position and title, attaches the seek listener and sets the buttons. Otherwise it
     * resets every control to an idle state. Without a seek bar in the layout it does nothing.
     */
    private void updatePlayerState() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Set the maximum display time to our content duration once it is loaded
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                // The seek bar is enabled only for this playlist's playback, so dragging cannot
                // seek another list.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was just cleared, no text is
                    // stored, or the stored text is no_track, so an error or status message shown
                    // earlier is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Like getDuration below, -1 means unknown and is shown as 0:00.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // If our service is still playing, keep updating
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop. progressUpdater then keeps
                        // reposting itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while the
                // service plays this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // If user is actually seeking on progress bar, change text
                        if (fromUser) {
                            if (audioService != null) {
                                // Only allow seeking if we have this track loaded
                                if ((isPlayingCurrentPlaylist())) {
                                    audioService.seekTo(progress);
                                }
                                // Update time now
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // The play and pause buttons follow the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The idle state disables seeking, shows 0:00 twice and the no_track title, leaves
                // the time steady, and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved file. The max age goes with the request. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.action.LOAD", null, this, Audio239929_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239929_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves through the manager to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239929.PlaylistManager.action.SAVE", null, this, Audio239929_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239929_playlist.json");
        // The manager's current playlist is set before the SAVE intent is sent, so the manager
        // saves this screen's list.
        Audio239929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when playing is requested and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, a playing service on another list still shows the play button here.
        playing = (playing) && (isPlayingCurrentPlaylist());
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
     * SEQUENTIAL, or any value not listed, resets the icon and dims it with the secondary color.
     * SHUFFLE changes only the tint to primary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF dims the repeat icon, while ONE_TRACK and ALL_TRACKS tint it primary. ONE_TRACK also
     * switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reuses one Toast, so a quick series of mode changes replaces the text instead of queueing
     * several toasts.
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
     * The view is looked up once and then kept. Without a matching view, the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing. statusText is saved with the
     * instance state, and several handlers compare it against no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes the bar and the time display.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startTitleBlinking() {
        // Stops the blink and leaves the time visible. Nothing happens until the current-time
        // view has been looked up by setCurrentTime.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True if the cached file for the given path exists
    private boolean isCachedFile(String path) {
        // True only when a cache service is bound, the path is non-empty, and the cache service's
        // file for that path exists on disk.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(audioCacheService.getPath(path)).exists());
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void mergeLoadedPlaylist(Playlist playlist) {
        // Both callers pass the playlist field itself, so this.playlist and the parameter are the
        // same object here. Without a service or playlist, nothing happens.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The static validate runs before the comparison below.
                Playlist.validate();
                // An identical service list needs no index transfer. A list that differs and is
                // not the same playlist makes the method return, leaving the service's list in
                // place.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Find the service's current track in the loaded list
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's own index is -1, or points at a different item than the one
                    // it is playing, the current item is searched in the loaded list, first as an
                    // item and then by source.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfSource(current.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example, if the service plays item X at index 5 and the loaded list has
                    // X at index 7, the loaded list's current index becomes 7. A lookup result of
                    // -1 keeps the loaded list's own index.
                    if (playlist.isValidIndex(index)) {
                        // Transfer index over
                        playlist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's player state, so rows show the right playing
                // or paused state.
                playlist.playerState = audioService.getPlayerState();
            }
            // Reached whenever the service has no playlist, or holds an identical or same-id one.
            // The service then plays from the loaded object, starting at position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Identifies this screen's type to the base activity as "Audio".
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
