/*
 * Runs one audio-list screen. It builds a playlist from resource arrays, or takes one loaded or
 * expanded by Audio41089_PlaylistManager, and shows it in a RecyclerView through PlaylistAdapter.
 * Playback is driven by binding to AudioService and sending it start intents. onCreate picks where
 * the playlist comes from, onStart binds AudioService and AudioCacheService and registers the
 * local-broadcast receivers, and onStop saves the playlist, unbinds and unregisters, so the
 * services and receivers are live only between those two calls. The receivers update the seek bar,
 * title, buttons and rows from service broadcasts, and install new playlists sent by the manager.
 * The playlist, audioService and cacheService fields tie these paths together, and a row context
 * menu adds track info, downloads, sharing and setting a track as a ringtone, notification or
 * alarm sound behind permission checks.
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
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback; updateAdapter passes this activity to PlaylistAdapter in those roles.
 */
public class Audio41089 extends AndromoActivity

        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            isCacheSyncEnabled();
            // The adapter exists only after updateAdapter has run, so a broadcast that arrives
            // before any playlist is installed redraws nothing.
            if (recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Owning activity. It has to be assigned before execute, because doInBackground
         * dereferences it on its first statement.
         */
        Audio41089 audio;

        @Override
        protected final Object doInBackground (Object... args)
        {
            Playlist playlist = audio.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if ((playlist != null) && (audio.cacheService != null))
            {
                // Both settings are read once per pass: keepDownloads decides whether a finished
                // download may stay marked saved, and autoDownload decides whether queued items
                // are started from here.
                boolean keepDownloads = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a player bound, rows are also matched against the track it is on; the
                // branch without a player only reconciles the saved and downloaded flags.
                if (audio.audioService != null)
                { // Have player, check current playlist
                    // When the service holds a different playlist, currentItem is
                    // AudioItem.empty(), so isMatch compares each row with that empty item instead
                    // of with a track from another list.
                    boolean isLoadedPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = isLoadedPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();
                    // isCancelled is checked on every step so that cancel(true) from onStop ends
                    // the walk; records already updated by then keep their new state.
                    for (int i = 0; (i < size) && (! isCancelled()); ++i)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.source;
                            boolean isMatch = item.isSameItem(currentItem);
                            // Only URLs that already have a cache record are reconciled here;
                            // items without one go straight to the current-item check further
                            // down.
                            if (audio.cacheService.isLoaded(url))
                            {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                // A saved record stays saved only when downloads are kept and the
                                // cached file still exists. For example, with keep-downloads
                                // turned off, every saved record reached here is reset to unsaved.
                                if (cacheItem.saved)
                                { // Saved item
                                    // If file doesn't exist, mark as not saved
                                    if (! (keepDownloads && cachedFileExists(audio, url)))
                                    { // Not found, mark item as not saved
                                        audio.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished but unsaved download becomes saved when its file
                                    // is kept and present, otherwise it drops back to READY; both
                                    // outcomes count as a change.
                                    if (keepDownloads && cachedFileExists(audio, url))
                                    { // Found file, save item
                                        audio.cacheService.setSaved(url, true);
                                    }
                                    else
                                    { // File not there, reset state to none
                                        audio.cacheService.setStatus(url, CacheItem.CacheState.READY);
                                    }

                                    changed = true;
                                }
                                // Check for queued items and start them
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only with auto-download on, and only
                                // for downloadable items that are not live streams, the same test
                                // the context menu applies.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                { // Item is queued, start it
                                    if (item.isDownloadable() && (! item.type.isLiveStream()))
                                    {
                                        audio.cacheService.download(item.source);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (! isLoadedPlaylist || ! isMatch))
                                { // Not playing this item any more, tag it as stopped
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // when the service is on another list or on another item, so
                                    // at most the current item keeps an active mark.
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This check runs even for items with no cache record, so the
                            // service's current item gets a status that matches the player.
                            if (isLoadedPlaylist && isMatch)
                            { // Current item, mark state appropriately
                                // Playing maps to STREAMING or PLAYING by isStreaming, and paused
                                // maps to PAUSED; any other player state leaves the record alone
                                // and skips the change flag through continue.
                                if (audio.audioService.isPlaying())
                                { // Set as streaming or playing, depending on type
                                    if (audio.audioService.isStreaming())
                                    {
                                        audio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (! audio.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                { // Don't have player, just check for saved files
                    // Same walk without a player: only saved flags and finished downloads are
                    // checked, since no row can be marked as playing.
                    int size = audio.playlist.size();
                    for (int i = 0; (i < size) && (! isCancelled()); ++i)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.source;
                            if (audio.cacheService.isLoaded(url))
                            {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                if (cacheItem.saved)
                                { // Saved item
                                    // If file doesn't exist, mark as not saved
                                    if (keepDownloads && cachedFileExists(audio, url))
                                    {
                                        continue;
                                    }
                                    // Reached when downloads are not kept or the file is gone; a
                                    // kept and present file leaves through the continue above with
                                    // its record untouched.
                                    audio.cacheService.setSaved(url, false);
                                }
                                else
                                {
                                    // Records in any state other than DOWNLOADED, for example
                                    // QUEUED or PLAYING, are left as they are in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepDownloads && cachedFileExists(audio, url))
                                    { // Found file, save item
                                        audio.cacheService.setSaved(url, true);
                                    }
                                    else
                                    { // File not there, reset state to none
                                        audio.cacheService.setStatus(url, CacheItem.CacheState.READY);
                                    }
                                }
                                // Reached only after one of the updates above, because every path
                                // that changes nothing leaves through continue.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null)
            { // No cache service
                AudioCacheService service = audio.cacheService;
            }

            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(changed);
        }

        /**
         * Records changed before cancellation stay changed, and a cancelled task gets onCancelled
         * from AsyncTask instead of onPostExecute, so its rows are not redrawn.
         */
        @Override
        protected final void onCancelled ()
        {
        }

        @Override
        protected final void onPostExecute (Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the pass changed a record, the task was not cancelled and
            // the list view exists.
            if ((! isCancelled()) && changed && (audio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            { // See if playlist changed
                // Worked out before the playlist field is replaced: true when the service holds no
                // list or holds the list shown here, and only then is the service moved to the new
                // list further down.
                boolean syncService = (audioService != null)
                                   && ((audioService.getPlaylist() == null)
                                       || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from the stored preferences first (see getRepeatMode and
                // getShuffleMode) and are copied onto the new list, so the user's choice survives
                // a reload.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Static holder in the playlist manager class; when it is null the screen keeps
                // its current list and nothing below runs.
                Playlist newPlaylist = Audio41089_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                { // Playlist loaded, use it
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The playlist field already points at the new list here, so inside
                    // syncServicePlaylist the argument and the field are the same object.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Writes the loaded list back through the manager; the expanded branch does
                    // not, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    // Runs after syncServicePlaylist and replaces whatever list it set on the
                    // service, with the start position reset to zero.
                    if (syncService)
                    { // Audio service matched the current list, update it with new list
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlayerUiUpdateEnabled();
                    updatePlaybackUi();
                    isSeekBarLoggingEnabled();
                    // If the service is paused on this list, the current-time display starts
                    // blinking as it would after a Paused broadcast.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getPlayerState() == AudioService.PlaybackState.Paused))
                    { // Paused, blink the time display
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                    isCacheSyncEnabled();
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            { // Playlist not saved or expired, expand it
                // The saved list is missing or older than the age passed to loadPlaylist, so the
                // list is rebuilt by expansion, which also shows the refresh indicator.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            { // Get the expanded playlist
                // Same rule as the loaded branch: decided before the playlist field changes.
                boolean syncService = (audioService != null)
                                   && ((audioService.getPlaylist() == null)
                                       || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio41089_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                { // Playlist expanded, use it
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (syncService)
                    { // Audio service matched the current list, update it with new list
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                // Called even when no playlist came back, so the indicator started by
                // expandPlaylist is hidden either way.
                stopRefresh();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            { // Playlist saved, nothing to do here
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds a PlaylistStatus constant name; an error broadcast without it
                // changes nothing.
                String statusValue = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        // Only an expansion error changes anything on screen, by hiding the
                        // indicator started by expandPlaylist; loading and saving errors leave the
                        // current list in place.
                        case ERROR_EXPANDING:
                        {
                            stopRefresh();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // NOP
            }
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
            {
                // NOP
            }

        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped while the service holds another playlist, so playback started
            // from a different list does not change this screen's controls.
            if (! isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE carries an AudioService.PlaybackState constant name; valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Between tracks the title switches to the service's text, the pause button
                    // shows, any blink stops and the position resets to 0:00.
                    case Preparing:
                    { // Clear track while we are between tracks
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // onStop clears the seekBar field, so it is looked up again in case a
                        // Stopped broadcast arrives before updatePlaybackUi has run.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A title that already shows the no-track text is kept; any other title is
                        // blanked.
                        if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // updatePlaybackUi resets the limits, times and title and schedules
                        // progressUpdater; the buttons are then set to the playing state.
                        isPlayerUiUpdateEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused starts the current-time blink through titleBlinker, while the
                        // Playing, Preparing and Stopped cases stop it.
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // recyclerView is set in onCreate, before onStart registers this receiver; every
                // state change redraws the rows so the playing mark follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration; a missing extra gives 0.
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    isSeekBarLoggingEnabled();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingUpdateEnabled();
                String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. When the service is stopped
                // and the title shows anything other than that string, the title is blanked, so a
                // stopped player announcing its old track text leaves an empty title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
            { // Nothing to do here
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
            {
                // The service's error text replaces the title; an ERROR broadcast without a
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Delegates to the ActivityState shared by every instance of this screen, with the fixed
     * argument none.
     */
    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    /**
     * Returns the class names listed in the activity_000_classes array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio41089_activity_title);
    }

    /**
     * Sets audio_main as the content view; the music-controls stub inside it is inflated later in
     * onCreate.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * A palette of -1 means no palette, so the controls keep their background. The primary color
     * goes to applyTheme, where -1 likewise selects the toolbar theme's colors.
     */
    @Override
    protected final void applyColors(int palette, int primaryColor)
    {
        if (palette != -1) {
            controlsColor = palette;
            LinearLayout mediaLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaLayout != null)
            {
                mediaLayout.setBackgroundColor(controlsColor);
            }
        }
        applyTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives audio_event, the lowercased activity type with a suffix.
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean sEnabled = true;
    /**
     * Static, so its state is shared by every instance of this activity and outlives each one.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    // Current track index within the track list, -1 for none
    int currentTrackIndex = -1;

    // Permissions info for the next request after a dialog, -1 for none
    private int pendingPermissionType = -1;
    /**
     * Row position the pending request applies to. It is set together with pendingPermissionType,
     * kept across recreation through onSaveInstanceState, and reset to -1 whenever a request
     * finishes, is refused or is cancelled.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * A single Toast reused by showToast, so quick taps on shuffle or repeat replace its text
     * instead of queueing separate messages.
     */
    private Toast toast = null;
    /**
     * Background color for the music controls, set only by applyColors when a palette is supplied.
     */
    private int controlsColor;
    /**
     * Defaults until applyTheme runs. accentColor tints the main controls and the active modes,
     * secondaryColor the inactive shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true only while connected, and bindRequested keeps onStart from binding
     * again while a connection is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /** Binder for service connection */
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // On connect, the service's playlist is reconciled with this screen's and any auto-play
        // request or pending sync is carried out.
        @Override
        public void onServiceConnected (ComponentName className, IBinder iBinder)
        {
            // The binder is a ServiceBinder whose serviceReference gives the service; audioService
            // can still end up null, hence the checks that follow.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            isSeekBarLoggingEnabled();

            // Resumes the blink when the service was already paused on this list as the screen
            // came back.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getPlayerState() == AudioService.PlaybackState.Paused))
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            // If there is a current playlist set up the audio service to use it
            if ((playlist != null) && (audioService != null))
            {
                // A non-empty service list that matches this one wins: the screen adopts the
                // service's object, so the current index and shuffled order shown are the ones
                // being played.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    if (playlist.isSamePlaylist(serviceList))
                    { // Loaded list matches current list
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        // recyclerView is set in onCreate, before any bind, so it is used here
                        // without a null check.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                { // No playlist loaded, or empty playlist loaded
                    // A service with no list, or an empty one, receives this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // A track requested through the AutoPlayTrack extra plays only when the service is
                // stopped, or paused on another list, so a track that is playing is not cut off.
                // The request is then cleared so a later reconnect does not replay it.
                if (autoPlayPosition >= 0)
                { // Track to play was passed in the starting intent
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayPosition);
                    }
                    autoPlayPosition = -1;
                    pendingSync = false;
                }
                else if (pendingSync)
                {
                    // Without an auto-play request, a pending sync starts the list from its first
                    // track.
                    playTrack(0);
                    pendingSync = false;
                }
            }

            // The shuffle and repeat icons are refreshed from the stored modes on every connect.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
        ////////////////////////////////////////////////////////////////////////////////////////////
    };
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private AudioCacheService cacheService;
    /**
     * True after a successful bindService in onStart or a completed connection; onStop unbinds
     * only when it is set.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingInfoTask;
    /**
     * Connection to AudioCacheService; cacheService stays null until it connects, and the code
     * that uses it falls back to start intents in the meantime.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The current file is set before the merge call, so that call runs with
            // audio_cache.dat already selected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio41089_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected (ComponentName className)
        {
            cacheBound = false;
            pendingInfoTask = null;
            isCacheSyncEnabled();
        }
        ////////////////////////////////////////////////////////////////////////////////////////////
    };
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean titleBlinkOn = false;
    /**
     * Blinks the current-time view while paused. Each tick flips titleBlinkOn, and the first tick
     * hides the view, so two ticks make one hidden-then-shown cycle; stopTitleBlink forces the
     * view visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run ()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                { // Set to visible
                    currentTimeView.setVisibility(TextView.VISIBLE);
                }
                else
                { // Hide
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private final Handler handler = new Handler();
    /**
     * Keeps the seek bar and current-time text in step with the player: it reposts itself every
     * 1000 ms while the service is playing and stops on the first tick after that.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run ()
        {
            // Sync the seek bar with the player position
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position, which is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar view; once onStop clears the seekBar field, the
                        // next run finds it null and stops rescheduling.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isSeekBarLoggingEnabled();
            }
        }
    };
    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; cleared once it has been used.
     */
    private int autoPlayPosition = -1;
    /**
     * Display rotation recorded in onCreate when a display is available, -1 otherwise.
     */
    private int displayRotation = -1;
    /**
     * When true, the next chance to act (service connect or updateAdapter with a bound service)
     * starts track 0; onCreate sets it false.
     */
    private boolean pendingSync;
    /**
     * Refresh action from the options menu, null before the menu exists or when refresh was
     * removed; startRefresh then records the request in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh indicator was requested before the menu existed; onCreateOptionsMenu
     * starts it then, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a list the playlist manager can expand; it decides between
     * manager-loaded lists and a list built straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Feature switches: each one gates both its context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Playlist shown by the adapter. It is replaced by manager broadcasts and in
     * onServiceConnected, where the service's instance can take its place.
     */
    private Playlist playlist;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background cache pass, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41089_activity_title);

        // The controls stub is swapped for the music_controls layout. View.NO_ID leaves the
        // inflated root with the id from its own layout file, and a failed inflation hides the
        // stub.
        ViewStub inflator = (ViewStub)findViewById(R.id.music_controls);
        if (inflator != null)
        {
            inflator.setLayoutResource(R.layout.music_controls);
            inflator.setInflatedId(View.NO_ID);
            if (inflator.inflate() == null)
            {
                inflator.setVisibility(View.GONE);
            }
        }

        // The button views are cached on first lookup; updatePlayPauseButtons repeats the same
        // lazy lookup.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
        if (buttonPrev != null) { buttonPrev.setOnClickListener(this); }
        ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
        if (buttonNext != null) { buttonNext.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // setHasFixedSize throws NullPointerException if audio_main has no recycler view, and
        // later code uses recyclerView without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredConfig;
        // restoredConfig becomes true when the track info dialog was showing or a track-info
        // request was pending; it widens the accepted playlist age further down.
        if (savedInstanceState != null)
        { // Restoring state
            restoredConfig = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE_NAME);
            showingTrackInfo = restoredConfig;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_STATE_NAME);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_AUDIO_ITEM_STATE_NAME);
            if (pendingItem != null)
            {
                restoredConfig = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_NAME);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_NAME);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_NAME);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_NAME);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_NAME);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_NAME);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_NAME, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_NAME);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The refresh and expandability flags come back so that the menu can be rebuilt as it
            // was.
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_VISIBLE_NAME);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_NAME);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_NAME);
            // A permission flow in progress, for example while the system write-settings screen
            // was open, survives recreation so that onActivityResult can finish it.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        else
        {
            restoredConfig = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        { // Check for an intent specifying what to play
            // -1 means no track was requested.
            autoPlayPosition = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Restore playlist (or create initial one)
        pendingSync = false;
        // While the manager is busy no new request is made; its LOADED or EXPANDED broadcast
        // installs the list. A fresh start recomputes the expandable flags, while a restore keeps
        // the saved values.
        if (Audio41089_PlaylistManager.isLoadingOrExpanding(this))
        { // Download or expand in progress
            if (savedInstanceState == null)
            { // Not restoring state, check the built-in list
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio41089_track_types, R.array.Audio41089_track_files);
            }
            // Only an expansion shows the refresh indicator; a plain load does not.
            if (Audio41089_PlaylistManager.isExpanding(this))
            { // Expanding, just show the progress indicator
                startRefresh();
            }
        }
        else
        { // Not loading, see if we can load a saved playlist or use the built-in list
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio41089_track_types, R.array.Audio41089_track_files);
            if (playlistExpandable)
            { // Load the saved list, accepting any age if showing track info or restoring
                needRefreshAction = true;
                // A fresh launch accepts a saved list up to 24 * 60 * 60 * 1000 = 86,400,000 ms
                // old; in every other case maxAge is 0.
                long maxAge = (! showingTrackInfo && ! restoredConfig) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            }
            else
            { // Could not expand playlist, use list from resources
                // Built straight from the four resource arrays, under the same id string that
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio41089/playlist_351664_214224_41089";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio41089_track_files,
                        R.array.Audio41089_track_titles,
                        R.array.Audio41089_track_descriptions,
                        R.array.Audio41089_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                // The adapter is created now; with no service bound yet, updateAdapter starts no
                // playback.
                updateAdapter();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme.
        applyTheme(-1);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void applyTheme(int primaryColor)
    {
        // primaryColor -1 takes the accent from the toolbar theme's active color and keeps the
        // default when the theme has no toolbar attribute; any other value becomes the accent.
        // Since -1 is the int value of opaque white 0xFFFFFFFF, passing that color also selects
        // the theme path.
        if (primaryColor == -1)
        {
            int themeRef = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0)
            {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeRef));
            }
        }
        else
        {
            accentColor = primaryColor;
        }
        // secondaryColor starts equal to the accent and becomes the theme's inactive color when a
        // toolbar theme exists; shuffle and repeat use it, and the other controls use the accent.
        secondaryColor = accentColor;
        int themeRef = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeRef != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeRef), accentColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) { playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) { pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) { trackTitle.setTextColor(accentColor); }
        TextView currentIndicator = (TextView)findViewById(R.id.time_current);
        if (currentIndicator != null) { currentIndicator.setTextColor(accentColor); }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) { prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) { nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) { shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) { repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }
        TextView totalIndicator = (TextView)findViewById(R.id.time_total);
        if (totalIndicator != null) { totalIndicator.setTextColor(accentColor); }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStart ()
    {
        // Everything set up from here is undone in onStop. The closing updatePlaybackUi runs
        // before the audio connection is reported, so after a fresh bind the controls show as
        // disabled until onServiceConnected refreshes them.
        super.onStart();

        // Re-read on each start, so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Startup Audio Service
        if (! serviceBound && ! bindRequested)
        {
            // Bound once per start/stop pair, since bindRequested stays set until onStop unbinds;
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindRequested = true;
            Intent bindIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, so each start registers at most one instance of each.
        if (audioReceiver == null)
        { // Register to get audio status from the service
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        { // Register our local broadcast receiver
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        { // Register our local broadcast receiver for playlist status
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound)
        {
            // The cache service is also started, and cacheBound takes the bindService result, so a
            // failed bind leaves it false and the next onStart tries again.
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Update display panel
        updatePlaybackUi();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onRestart ()
    {
        super.onRestart();

        // Only manager-backed lists are refreshed: an EXPANDED status starts a new expansion, a
        // SAVED status reloads the saved file with the one-day limit, and other statuses leave the
        // list alone.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio41089_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            { // Get new list
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            { // Playlist saved, load it
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume ()
    {
        super.onResume();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPause ()
    {
        super.onPause();
        // The scroll position, player state and current index are written on every pause, before
        // any stop.
        savePlayerState();
        retainingConfig = false;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        // Reloads the content ad into its layout after the base class refresh.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable)
        { // Update playlist in Playlist Manager, if no operation in progress
            if (! Audio41089_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            // cancel(true) also interrupts the background pass.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection was only requested, since bindService was already
        // called with this connection.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped and found again on next use; clearing seekBar also ends the
        // progressUpdater repost chain.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears progressWhenReady.
        stopRefresh();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy()
    {
        // The metadata fetch is cancelled and dropped, along with the pending item and the service
        // reference, before the base class runs.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }

        super.onDestroy();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String SHOWING_TRACK_INFO_STATE_NAME = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_NAME = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_NAME = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_NAME = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_NAME = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_NAME = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_NAME = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_NAME = "TrackInfoDescription";
    private static final String TRACK_INFO_AUDIO_ITEM_STATE_NAME = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_STATE_NAME = "LastBad7Html";
    private static final String PROGRESS_VISIBLE_NAME = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_NAME = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_NAME = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_NAME = "StatusText";

    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save in case we are pending a task when re-created
        if (pendingItem != null)
        {
            // The item whose info was being fetched is saved, so onCreate treats the restore as a
            // track-info restore.
            savedInstanceState.putParcelable(TRACK_INFO_AUDIO_ITEM_STATE_NAME, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_STATE_NAME, lastBadHtml);

        // Save track info display state
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_STATE_NAME, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_NAME, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_NAME, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_NAME, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_NAME, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_NAME, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_NAME, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_NAME, trackInfoDescription);

        // Save refresh indicator state
        savedInstanceState.putBoolean(PROGRESS_VISIBLE_NAME, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_NAME, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_NAME, playlistExpandable);
        // statusText is put back into the title by onCreate.
        savedInstanceState.putString(STATUS_TEXT_NAME, statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingPermissionIndex);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String EXPANDED_PLAYLIST_BASENAME = "Audio41089_playlist.json";

    /**
     * Asks the playlist manager service to expand the four track resource arrays and save the
     * result to Audio41089_playlist.json, then shows the refresh indicator. The manager's current
     * playlist is first seeded with a build that has no tracks but carries the list id, modes and
     * owner class; it is set before startService, so it is in place when the intent is handled.
     * The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist ()
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio41089_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41089/playlist_351664_214224_41089";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio41089_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41089_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41089_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41089_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41089_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_BASENAME);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time, and scrolls to
     * the row saved by savePlayerState. With a bound service it then handles an auto-play request
     * or a pending sync. The saved row comes from the activity's own getPreferences file, not from
     * the file getPrefs opens.
     */
    private void updateAdapter ()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        { // Create new adapter with current playlist
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio41089));
        }
        else
        { // Update existing adapter with current playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Set current position from restored state
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Position 0, the top, when nothing was saved.
            int position = prefs.getInt(Audio41089_PREFS_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            // Same rule as onServiceConnected: play only when the service is stopped, or paused on
            // another list.
            if (autoPlayPosition >= 0)
            { // Track to play was passed in the starting intent
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
                {
                    playTrack(autoPlayPosition);
                }
                autoPlayPosition = -1;
            }
            else
            { // Synchronize service with our playlist and start it
                // Without a pending sync there is nothing else to do.
                if (! pendingSync)
                {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
                {
                    playTrack(0);
                }
            }
            // Either path consumes the pending sync.
            pendingSync = false;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onTrackSelected (int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        String eventPrefix = getEventPrefix();
        String category = getString(R.string.Audio41089_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41089");
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void playTrack (int position)
    {
        // The index is set on the playlist before the item lookup, and the item comes through the
        // adapter, so a position with no adapter item returns without contacting the service.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item == null)
        {
            return;
        }

        // Nothing is played without a bound service.
        if (audioService != null)
        {
            // Setup the item for playing
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // startPosition is zeroed and resume turned off before the play request, which goes
            // through startService so the service keeps running after this screen unbinds.
            audioService.setResumePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // If the connection dropped, binding again with the same intent re-attaches; otherwise
            // the controls are refreshed at once.
            if (! serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String Audio41089_PREFERENCES = "com.example.dev18.hebrewaudiobible.AudioActivity";
    private static final String Audio41089_PREFS_LIST_INDEX = "listIndex";
    private static final String Audio41089_PREFS_PLAYER_STATE = "playerState";
    private static final String Audio41089_PREFS_CURRENT_TRACK = "currentTrack";
    private static final String Audio41089_PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE.
     */
    private static final String Audio41089_PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPrefs ()
    {
        return getSharedPreferences(Audio41089_PREFERENCES, Context.MODE_PRIVATE);

    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void setRepeat (Playlist.RepeatMode mode, String toastMsg)
    {
        // Applies the mode to the service, the playlist and the button, stores it, and shows the
        // toast only for a non-empty message; menu selections pass null and show none.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Audio41089_PREFS_REPEAT_MODE, mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void setShuffle (Playlist.ShuffleMode mode, String toastMsg)
    {
        // Set local playlist copy value
        if (playlist != null)
        {
            // Choosing SHUFFLE reorders the local list each time; switching back to SEQUENTIAL
            // only sets the mode here.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set audio service playlist copy value
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A service list with the same items, such as the very object passed in playTrack
                // or adopted in onServiceConnected, is not shuffled again, so one list is not
                // reordered twice.
                boolean same = (playlist != null) && servicePlaylist.hasSameItems(playlist);
                if (! same)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Audio41089_PREFS_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private Playlist.RepeatMode getRepeatMode ()
    {
        // First check preferences
        SharedPreferences prefs = getPrefs();
        // mode is null only when getPrefs returns null. A missing key gives OFF, and a stored
        // string that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString(Audio41089_PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null)
        { // Not in prefs, copy found repeat mode
            mode = (playlist != null) ? playlist.repeatMode
                 : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private Playlist.ShuffleMode getShuffleMode ()
    {
        // Preferences first, so the setting survives switching between playlists
        SharedPreferences prefs = getPrefs();
        // Same rules as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString(Audio41089_PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null)
        { // Not in prefs, copy found shuffle mode
            mode = (playlist != null) ? playlist.shuffleMode
                 : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void savePlayerState ()
    {
        // Save list position if list supports it
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION (-1), for example with an empty
            // list or a row taller than the screen, is saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(Audio41089_PREFS_LIST_INDEX, position);
                    // The player state name and the current index are written only when a playlist
                    // exists.
                    if (playlist != null)
                    {
                        editor.putString(Audio41089_PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(Audio41089_PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the action bar with its icon; otherwise the item is
        // removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a refresh requested before the
        // menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the result of the base class's addCommonMenuItems.
        return super.addCommonMenuItems(inflater, menu);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Set the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the stored shuffle mode; any mode other than
        // SEQUENTIAL checks the on entry.
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Set the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        // The repeat mode maps to its submenu entry, with the off entry as the fallback.
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId;
                switch (repeatMode)
                {
                    case OFF:           modeId = R.id.repeat_mode_off; break;
                    case ONE_TRACK:     modeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:    modeId = R.id.repeat_mode_all; break;
                    default:            modeId = R.id.repeat_mode_off; break;
                }
                item = subMenu.findItem(modeId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                // The share text is built in order of preference: the service's track, then this
                // list's current item, then a title from NowPlayingFormatter.
                String stringToShare = "";
                if ((audioService != null) && audioService.hasTrack())
                { // Audio service has a track, share it
                    String nowPlaying = audioService.getNowPlayingText();
                    // Now-playing text equal to the no-track string is not shared. With text T and
                    // a URL item whose source is U, the result is listening_to(T), a space, then
                    // U.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && ! nowPlaying.equals(getString(R.string.no_track)))
                    {
                        stringToShare = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrl())
                    { // Concatenate the url
                        if (stringToShare.length() > 0)
                        {
                            stringToShare += " ";
                        }
                        stringToShare += currentItem.source;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                { // Share the current track
                    // When the service has no track, the list's current item is described by
                    // describeItem, which adds the artist, album and year when known.
                    stringToShare = describeItem(playlist.getCurrentItem());
                }
                // Last fallback: a title for currentTrackIndex from NowPlayingFormatter.
                if (stringToShare.length() == 0)
                {
                    stringToShare = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Shows the no-current-track toast whatever is playing.
                Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt by expansion.
                savePlayerState();
                expandPlaylist();
                String eventPrefix = getEventPrefix();
                String category = getString(R.string.Audio41089_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41089");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service is bound and holds this screen's list, whatever its playback
        // state; false with no service or no playlist.
        return (audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu (ContextMenu menu, int position)
    {
        // An invalid row gets no entries.
        if ((playlist == null) || ! playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Each entry's item id is the row position, which onContextItemSelected reads back,
            // and its group id selects the action.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled)
        {
            // The ringtone entry appears only on devices with telephony; see isPhone.
            if (isPhone())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled)
        {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
        {
            // Without a bound cache service an empty record is used, and it decides the entries
            // below.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
            if (cacheItem.saved)
            {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Request codes for setting a track as ringtone, notification or alarm sound
    private static final int RINGTONE_REQUEST = 1;
    /**
     * These codes also serve as pendingPermissionType values and as runtime permission request
     * codes.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Request code for returning from the system write-settings screen to onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    @Override
    public boolean onContextItemSelected (MenuItem contextItem)
    {
        // The item id carries the row position set in populateContextMenu; -1 marks an item that
        // did not come from a row menu.
        int contextPosition = contextItem.getItemId();
        if (contextPosition == -1)
        { // Not a list item click
            return super.onContextItemSelected(contextItem);
        }

        int groupId = contextItem.getGroupId();
        // Track info stores the item in pendingItem and shows the progress dialog; onPrepareDialog
        // then starts the fetch that suits the item type.
        if (groupId == 6)
        { // Track info
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(contextPosition);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    { // Get stream meta-data
                        pendingItem = item;
                        showDialog(3);
                    }
                    else
                    { // Get file info
                        pendingItem = item;
                        showDialog(3);
                    }
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    // Setting a sound needs write-settings access first. With it, the storage
                    // check runs at once; without it, the user is sent to the system screen and
                    // onActivityResult resumes the request.
                    if (canWriteSettings())
                    {
                        checkStoragePermission(RINGTONE_REQUEST, contextPosition);
                    }
                    else
                    {
                        checkWriteSettingsPermission(RINGTONE_REQUEST, contextPosition);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(NOTIFICATION_REQUEST, contextPosition);
                    }
                    else
                    {
                        checkWriteSettingsPermission(NOTIFICATION_REQUEST, contextPosition);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(ALARM_REQUEST, contextPosition);
                    }
                    else
                    {
                        checkWriteSettingsPermission(ALARM_REQUEST, contextPosition);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled)
                {
                    // Shares the selected row's description, falling back to the
                    // NowPlayingFormatter title when describeItem returns an empty string.
                    Intent shareIntent = null;
                    if (playlist != null)
                    { // Share the selected track
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null)
                        {
                            String stringToShare = describeItem(audioItem);
                            if (stringToShare.length() == 0)
                            {
                                stringToShare = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(contextPosition);
                    if ((item != null) && item.isDownloadable() && (! item.type.isLiveStream()))
                    {
                        // Two separate request codes from RequestCodes.next() are used because
                        // PendingIntents that differ only in extras match each other. Without
                        // FLAG_UPDATE_CURRENT, the existing match would be returned with its old extras.
                        int requestCode = RequestCodes.next();
                        // Both are immutable, as Android 12 and later require a mutability flag.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        // The play intent carries the row index, the player type, the playlist id,
                        // the manager's action prefix, the title when known, and a PendingIntent
                        // that loads Audio41089_playlist.json through the manager.
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", contextPosition);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41089_PlaylistManager.getActionPrefix());
                        if ((title != null) && ! title.isEmpty())
                        {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio41089_PlaylistManager.createLoadIntent(this, EXPANDED_PLAYLIST_BASENAME);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                        // The wrapped play intent is handed to the cache service with the download
                        // request; a null PendingIntent shows an error toast instead.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                        if (autoPlayIntent != null)
                        { // Start download service
                            if (cacheService != null)
                            { // Let cache service do the download
                                cacheService.enqueueDownload(item.source, false, true, autoPlayIntent);
                            }
                            else
                            { // Start the cache service with a download request
                                // Without a bound cache service, the download request is sent as a
                                // start intent carrying the same source and play intent.
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            String eventPrefix = getEventPrefix();
                            String category = getString(R.string.Audio41089_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41089");
                        }
                        else
                        { // Unable to create intent
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(contextPosition);
                    if ((item != null) && item.isDownloadable() && (! item.type.isLiveStream()))
                    {
                        // Download only: no play intent is built, and the start-intent fallback
                        // sets AUTOPLAY false.
                        if (cacheService != null)
                        { // Let cache service do the download
                            cacheService.download(item.source);
                        }
                        else
                        { // Start the cache service with a download request
                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs a bound cache service; without one this entry does nothing.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.getItem(contextPosition);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.source);
                    }
                }
                break;

            case 14: // Play
            case 15: // Play now
                {
                    // The play entries go through playTrack and are logged the same way as a row
                    // tap.
                    playTrack(contextPosition);
                    String eventPrefix = getEventPrefix();
                    String category = getString(R.string.Audio41089_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41089");
                }
                break;

            case 16: // Pause
                // Pause and stop act only when this row is the current item of the list the
                // service holds.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18: // Reset listen progress
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // With the service on this row, playback seeks to 0 and the stored
                        // position is cleared; on any other row only the stored position is
                        // cleared, which needs the cache service. The rows are redrawn when either
                        // happened.
                        boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);
                        boolean makeChanges = false;
                        if (canPlay)
                        { // Playing from this item, seek to start
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlist.getSource(contextPosition), 0);
                            }
                            makeChanges = true;
                        }
                        else if (cacheService != null)
                        { // Just set listen progress to start
                            cacheService.setPlaybackPosition(playlist.getSource(contextPosition), 0);
                            makeChanges = true;
                        }
                        if (makeChanges)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19: // Delete download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(contextPosition);
                    if (item != null)
                    {
                        // Deleting goes through the bound cache service or, failing that, a DELETE
                        // start intent for the source.
                        if (cacheService != null)
                        { // Let cache service delete it
                            cacheService.deleteDownload(item.source);
                        }
                        else
                        { // Start the cache service with a delete request
                            Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(contextItem);
        }

        // Every handled group consumes the selection.
        return true;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void checkStoragePermission (final int permissionType, final int contextPosition)
    {
        // Stored first, so the rationale dialog and onRequestPermissionsResult know which sound
        // and row to set.
        pendingPermissionType = permissionType;
        pendingPermissionIndex = contextPosition;

        // WRITE_EXTERNAL_STORAGE is needed before setAsSound; when it is already granted, the
        // sound is set at once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation, request the permission if the user agrees
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
                {
                    public void onClick (DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored type doubles as the request code, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio41089.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // OK requests the permission; Cancel or dismissing the dialog clears the pending
                // request.
                showPermissionDialog(getString(R.string.file_save_permission_request), buttonHandler, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else
        { // WRITE_EXTERNAL_STORAGE granted
            // Granted: the sound type that matches the request code goes to setAsSound, and then
            // the pending request is cleared.
            switch (permissionType)
            {
                case RINGTONE_REQUEST:
                {
                    setAsSound(contextPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_REQUEST:
                {
                    setAsSound(contextPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_REQUEST:
                {
                    setAsSound(contextPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void showPermissionDialog (String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelListener)
    {
        // One handler serves both buttons and tells them apart by the button id; dismissing
        // without a button goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // The row comes from pendingPermissionIndex, stored before the request; an empty grant
        // array, as for an interrupted request, or a denial sets nothing.
        switch (requestCode)
        {

            case RINGTONE_REQUEST:
            { // Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST:
            { // Notification
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQUEST:
            { // Alarm
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }
        // Cleared after every result, including codes passed on to the base class.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void checkWriteSettingsPermission (final int permissionType, int contextPosition)
    {
        // Stored so that onActivityResult can resume after the system screen, which the dialog
        // offers to open for this app's package.
        pendingPermissionType = permissionType;
        pendingPermissionIndex = contextPosition;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel (DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
        {
            public void onClick (DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        // The result comes back to onActivityResult under
                        // MANAGE_WRITE_SETTINGS_PERMISSION.
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonHandler, cancelListener);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean canWriteSettings ()
    {
        // Below Android 6.0 (API 23) there is no runtime check for this access, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    TrackInfoTask metadataTask;
    /**
     * Source of a stream whose info page failed before; volatile, so a write from another thread
     * is seen by isNewHtml on the main thread.
     */
    volatile String lastBadHtml;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    void showTrackInfo (final AudioItem item, final StreamMetadata metadata)
    {
        // The task and pending item are cleared on the calling thread, and the dialog work is
        // posted to the main-thread handler.
        metadataTask = null;

        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run ()
                {
                    // Dialog 3 is the progress dialog; removing it lets the next request create it
                    // afresh.
                    removeDialog(3);

                    // Identity comparison with the shared empty metadata object, which stands for
                    // a failed or skipped fetch.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    { // Have metadata
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            // With song title S, the info title is the item title, two line
                            // separators, then S.
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The stream lines come from string resources, one per line: status online
                        // or offline, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    { // No metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no tags, so artist, album and year are blank and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // Logged by whether the source was the last failed one.
                    if (isNewHtml(item.source))
                    {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void clearTrackInfo()
    {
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
        // After a cancel, pendingItem is null and the tags found are dropped.
        if (pendingItem != null)
        {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing.
     */
    void refreshTrackInfoViews()
    {
        // Does nothing unless the info is showing and the dialog view exists; each section's
        // heading, rule and text hide together when its field is null or empty.
        if (showingTrackInfo && (trackInfoView != null))
        {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                {
                    titleTextView.setText(trackInfoTitle);
                }
                else
                {
                    // An empty title shows the track_has_no_title text instead.
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
            {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }
            else
            {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
            {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }
            else
            {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
            {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }
            else
            {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
            {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }
            else
            {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
            {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
            else
            {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll restore is posted so it runs after the text has been laid out; it
                    // sits in the description section, so with no description the offset is not
                    // restored.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null)
                    {
                        sv.post(new Runnable()
                        {
                            public void run ()
                            {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isNewHtml (String url)
    {
        // False for a null URL or for the one URL held in lastBadHtml; only the latest failure is
        // remembered.
        return (url != null) && ! url.equals(lastBadHtml);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    AudioItem pendingItem; // AudioItem that is getting info
    /**
     * Managed dialog id for the info dialog; the progress dialog uses the literal 3.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Inflated anew each time the info dialog is created.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to show; saved across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset restored into the dialog's scroll view.
     */
    int trackInfoScrollY;
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog (int id)
    {
        // Managed dialogs are created once and reused until removeDialog, while onPrepareDialog
        // runs before each display.
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick (DialogInterface dialog, int id)
                            {
                                // Both OK and cancel clear showingTrackInfo.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel (DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: // Getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel (DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a fresh one; with no fetch running, dismissal changes nothing
                        // else.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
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
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Fills the views from the current fields each time the info dialog is shown.
                refreshTrackInfoViews();
                break;
            }

            case 3:
            {
                // The fetch starts here each time the progress dialog is shown, using the item
                // stored by onContextItemSelected.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    { // Get stream meta-data
                        // A stream whose info failed before is not fetched again; it is shown with
                        // empty metadata.
                        if (isNewHtml(item.source))
                        {
                            pendingItem = item;
                            // The listener reports the result back to this activity for this item.
                            MetadataFetchTask.ResultListener listener = new Audio41089_TrackInfoResultListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.source});
                        }
                        else
                        { // This station has failed before, don't try again
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    { // Get file info
                        pendingItem = item;
                        MetadataCallback listener = new Audio41089_TrackInfoMetadataCallback(this, item);
                        // Assets are opened through the AssetManager; other files are read from
                        // their source path.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;
                            try
                            {
                                String resource = item.source;
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder f and source s the asset path is f/s, so a folder
                                // audio and a source a.mp3 give audio/a.mp3; a null or empty
                                // folder leaves the source as it is.
                                if ((folder != null) && ! "".equals(folder))
                                {
                                    resource = folder + "/" + resource;
                                }
                                // openFd throws for a missing asset and for one stored compressed
                                // in the package.
                                AssetFileDescriptor fd = getAssets().openFd(resource);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                // On failure the request is dropped, and on the main thread the
                                // progress dialog is removed and a toast names the track.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    { // Show message that the asset could not be opened
                                        public void run ()
                                        {
                                            removeDialog(3);
                                            String errorMsg = getString(R.string.asset_error, item.title);
                                            Toast.makeText(Audio41089.this, errorMsg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            metadataTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.source});
                        }
                    }
                }
                else
                {
                    // With no pending item, a failure message is posted and the event is logged.
                    if (handler != null)
                    {
                        handler.post(new Audio41089_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }

        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case MANAGE_WRITE_SETTINGS_PERMISSION:
            { // Coming back from the write settings screen
                // Back from the system screen: with access granted, the stored request continues
                // with the storage check; without it, the request is dropped.
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1))
                    {
                        // Finish the request
                        checkStoragePermission(pendingPermissionType, pendingPermissionIndex);
                    }
                }
                else
                { // Access denied, clear pending permission
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isPhone ()
    {
        // A missing telephony service counts as a phone; PHONE_TYPE_NONE, as on Wi-Fi-only
        // tablets, does not.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void setAsSound (int contextPosition, int type)
    {
        // If the SD card/external storage can be written to...
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Needs mounted external storage, a playlist and a valid row; each missing piece shows
            // its own toast.
            if (playlist != null)
            { // Get selected item
                AudioItem item = playlist.isValidIndex(contextPosition)
                                 ? playlist.getItem(contextPosition) : null;
                if (item != null)
                { // Can't set live streams as a sound
                    // Live streams cannot become a sound; a ringtone also needs a phone, while
                    // notification and alarm sounds do not.
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (isPhone() || (type != RingtoneManager.TYPE_RINGTONE))
                    { // Start the service to set the sound
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its result broadcasts reach SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                    else
                    { // Ringtone on a device without phone, show Toast
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                { // Couldn't get the item - show toast
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            { // No playlist, show toast
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        { // No external storage, show toast
            final String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName (int type)
    {
        // Only the three RingtoneManager types used here are accepted; any other type throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
            default:                                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private String describeItem (AudioItem item)
    {
        // Builds the title, its details in parentheses and the URL. For example, title T with
        // artist A and year Y but no album gives T (A, Y), and a URL item adds a space and its
        // source. With no title only a non-empty source is used, and the result is empty when
        // neither exists.
        String stringToShare = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            { // Add details
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                { // Append the details in parentheses
                    String metadata = title + " (";
                    if (hasArtist)
                    {
                        metadata += artist;
                        if (hasAlbum)
                        {
                            metadata += ", " + album;
                        }
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        metadata += album;
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        metadata += year;
                    }
                    metadata += ")";
                    title = metadata;
                }
                stringToShare = title;
                if (item.isUrl())
                { // Concatenate the url
                    if (title.length() > 0)
                    {
                        stringToShare += " ";
                    }
                    stringToShare += item.source;
                }
            }
            else
            { // No title, just use the url
                String url = item.source;
                if ((url != null) && (url.length() > 0))
                {
                    stringToShare = item.source;
                }
            }
        }

        // Wrapped in the listening_to format unless no title or URL was found.
        stringToShare = stringToShare.length() > 0
                ? getString(R.string.listening_to, stringToShare) : "";

        return stringToShare;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick (View view)
    {
        // Null views are ignored.
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play)
        {
            // Play hands this screen's list to the service and plays its current index, or 0 with
            // no playlist.
            if (audioService != null)
            {
                // Setup the item for playing
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String eventPrefix = getEventPrefix();
                String category = getString(R.string.Audio41089_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41089");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service holds this list, Previous goes to the service; otherwise only the
            // local current index moves and the rows redraw, without starting playback.
            if (isCurrentPlaylistPlaying())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // Same rule as Previous, with the local move made as a MANUAL advance.
            if (isCurrentPlaylistPlaying())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }

            }
        }
    }

    private void startRefresh ()
    {
        // With the menu item present the indicator expands at once; otherwise progressWhenReady
        // asks onCreateOptionsMenu to start it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void stopRefresh ()
    {
        // Collapses the indicator when it exists; the deferred request is cleared either way.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void updatePlaybackUi ()
    {
        // Looked up afresh on each call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without a seek bar in the layout nothing here is updated; with one, the controls are
        // live only while the service holds this list and are otherwise reset to the disabled
        // no-track state.
        if (seekBar != null)
        {
            // If the service is running and we are playing from this playlist...
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                // Set seek bar limits
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when it is not yet set or still shows the
                    // no-track text, so an existing title or error message is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    { // Not set, update it
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position or no duration, shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        String time = TimeFormatter.format(duration);
                        setTotalTime(time);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // The progress updater is scheduled only while playing.
                    if (audioService.isPlaying())
                    { // Set up periodic update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service holds this list; the
                        // time label follows the drag either way.
                        if (fromUser && (audioService != null))
                        {
                            // If the service is running and we are playing from this playlist...
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }
                });

                // Setup play/pause buttons
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            { // Show as disabled
                // Set up seekbar fully disabled
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Set up the play/pause buttons as disabled as well
                updatePlayPauseButtons(false);

                // Set the timer displays to zeros
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Set the header to "No Track"
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The rows are redrawn so that no row keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void loadPlaylist (long maxAgeMsc)
    {
        // Asks the manager to load Audio41089_playlist.json if it is no older than maxAgeMsc; the
        // answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.action.LOAD", null, this, Audio41089_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_BASENAME);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsc);
        startService(intent);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void savePlaylist ()
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41089.PlaylistManager.action.SAVE", null, this, Audio41089_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_BASENAME);
        // The list to save is handed over through the manager's static holder before the service
        // is started.
        Audio41089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Brings the audio service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist (Playlist newList)
    {
        // Nothing happens without a bound service or a new list.
        if ((audioService != null) && (newList != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.validate();
                // A service on another playlist keeps its list and nothing changes; for the same
                // playlist, the service's current track is carried over to the new list.
                if (! serviceList.isIdenticalTo(playlist))
                {
                    if (! serviceList.isSamePlaylist(newList))
                    {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept while it still points at the item being played;
                    // otherwise the item is looked up in the new list with indexOf, then by source
                    // URL. For example, a track that moved from row 4 to row 6 ends with current
                    // index 6.
                    if ((index == -1) || ! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    { // Find the service's current item in the new list
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newList.indexOf(item);
                            if (index == -1)
                            { // No match for the item, try its URL
                                index = newList.indexOfSource(item.source);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index as it
                    // was.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reflects what the service is doing.
                newList.playerState = audioService.getPlayerState();
            }
            // A service without a list also receives the new one.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void updatePlayPauseButtons (boolean isPlaying)
    {
        // Only show as playing if we're playing this playlist
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        // Exactly one of play and pause is visible: pause while this list plays, play otherwise.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null)
        {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null)
        {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateShuffleButton (Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SHUFFLE keeps the current icon and only tints it with the accent; the other modes
            // reset the icon and use the inactive tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateRepeatButton (Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // ONE_TRACK switches to the repeat-one icon, ALL_TRACKS shows the plain icon in the
            // accent color, and OFF shows the plain icon in the inactive color.
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void showToast (String toastMsg)
    {
        // Empty messages show nothing; the single Toast is created on first use and only its text
        // is replaced after that.
        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void setTotalTime (String timeText)
    {
        // The view is looked up on first use and cached.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private String statusText;

    private void setCurrentTime (String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void setTrackTitle (String titleText)
    {
        // Stored before the view lookup, so the text is not lost while the controls are absent.
        statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void stopTitleBlink()
    {
        // Does nothing until currentTimeView has been looked up; otherwise it stops the blinker
        // and leaves the time visible.
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    static boolean cachedFileExists (Audio41089 audio, String path)
    {
        // False without the cache service or with a null or empty source. The source goes
        // through cacheService.getPath, which gives its cached file, before the file check.
        return (audio.cacheService != null)
                && (path != null)
                && (path.length() > 0)
                && new File(audio.cacheService.getPath(path)).exists();
    }

    /**
     * Fixed at true.
     */
    private static boolean isPlayerUiUpdateEnabled ()
    {
        return true;
    }

    /**
     * Fixed at false.
     */
    private static boolean isSeekBarLoggingEnabled ()
    {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled ()
    {
        return true;
    }

    /**
     * Fixed at false, so a call such as setResumePlayback(isCacheSyncEnabled()) in
     * onServiceConnected passes false.
     */
    private static boolean isCacheSyncEnabled ()
    {
        return false;
    }
}
