/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and a playlist manager service that
 * loads, expands and saves the list as Audio239888_playlist.json. onCreate builds the playlist
 * from resource arrays or asks the manager for it. onStart binds both services and registers four
 * local broadcast receivers, and onStop unregisters and unbinds them again. When the player
 * connects, the activity and the service settle which Playlist object they share, and later
 * broadcasts update the controls and rows. Context menu actions cover track info, sharing, sound
 * settings behind permission checks, and cache downloads.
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
 * Shows a playlist of audio files. This may be local, remote, or a stream.
 */
public class Audio239888 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener
{
    /**
     * Static, so one ActivityState is shared by every instance of this class; checkActivityState
     * hands it this instance and the string none.
     */
    private static ActivityState activityState = new ActivityState();
    private static boolean firstRun = true;

    /**
     * Created in onCreate. onStart registers the four receivers through it and onStop unregisters
     * them, so it must exist before onStart runs, which the lifecycle order ensures.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * bindRequested it keeps onStart from binding a second time while a connection is live or
     * still pending.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after a
     * disconnect or onStop it can still refer to the old service. Methods test it for null because
     * it stays unset until the first bind completes.
     */
    private AudioService audioService;
    /**
     * Item whose track info is being fetched. The info context action sets it and opens dialog 3,
     * it is saved as a Parcelable across recreation, and it is cleared once the info is shown,
     * applied or cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The running track info task, whichever kind onPrepareDialog started. It is kept so the
     * progress dialog's cancel listener and onDestroy can cancel it, and it is cleared when a
     * result is shown or applied.
     */
    TrackInfoTask infoTask;
    /**
     * A non-null receiver field means that receiver is registered. onStart registers only when the
     * field is null, and onStop unregisters and nulls it, so repeated start and stop cycles
     * register each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Cached views, looked up lazily by the setters and by refreshPlaybackUi. onStop drops
     * trackTitleText and seekBar so that their next use looks them up again.
     */
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, saved across recreation. Comparing it with the no_track
     * string decides whether later service titles may overwrite what is shown.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so a new status message replaces the visible one instead
     * of queueing behind it.
     */
    private Toast statusToast = null;
    /**
     * Color for the play, pause, prev and next icons and for the title and time texts.
     * applyToolbarColors replaces it with the passed color or, when 0xffffffff is passed and a
     * toolbar theme is set, with that theme's active color.
     */
    private int primaryColor = -0x20000001;
    /**
     * Color for the inactive shuffle and repeat indicators. It starts as primaryColor and becomes
     * the theme's inactive color whenever a toolbar theme is set.
     */
    private int secondaryColor = -0x20000001;
    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Set just before bindService is called, so a second onStart or playTrack does not bind again
     * while the connection is pending. onStop also uses it to unbind when onServiceConnected never
     * ran.
     */
    private boolean bindRequested = false;
    /**
     * Asks for track 0 to start once both a playlist and the service exist. onCreate resets it to
     * false, and onServiceConnected or setupPlaylistAdapter clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none.
     * onServiceConnected or setupPlaylistAdapter, whichever first sees both a playlist and a
     * service, resets it to -1 after deciding whether to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Created during construction on the main thread, so it uses that thread's looper and
     * runnables posted to it from any thread run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Cached on first lookup; updatePlayPauseButtons shows one of these two buttons and hides the
     * other.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Feature switches read by populateContextMenu and onContextItemSelected. As initialized here,
     * the ringtone, notification and alarm entries are not offered, while sharing from the options
     * menu and the context menu is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The list this activity shows. After onServiceConnected it can be the very object the service
     * plays, or it can stay a separate copy; isSamePlaylist decides which case the playback
     * controls handle.
     */
    private Playlist playlist;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Cache service reference set by cacheConnection. While it is null, downloads and deletes go
     * out as intents and cache lookups use an empty CacheItem.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled with interruption in onStop, after which this field is null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Passed to NowPlayingFormatter.getTitle when the share text comes out empty; it starts at -1.
     */
    int lastSelectedIndex = -1;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true and null otherwise. A null
     * item makes setRefreshing defer the animation through startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction; // Control whether we have refresh action item or not
    /**
     * Dark primary color handed to applyColors and applied to the music_controls background.
     */
    private int controlsBackgroundColor;
    /**
     * Phase of the blink. When true, the next blinker run shows the time text, and when false it
     * hides it; every run flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Set from bindService's return value in onStart and again on connection. onStop unbinds only
     * when it is true, and onServiceDisconnected clears it so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheHandler;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the framework retains a non-configuration instance during recreation, and reset in
     * onPause.
     */
    private boolean configChangeInProgress;
    /**
     * Runnable driven by BlinkTimer. Each run shows or hides currentTimeText according to
     * titleBlinkVisible and then flips the flag, so repeated runs make the time flash. Until
     * setCurrentTime has looked up currentTimeText, the runs do nothing.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (titleBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    // Set when the refresh animation was requested before the refresh menu item existed.
    private boolean startProgressWhenActionReady;

    // Whether the playlist is expanded from folders or files by the playlist manager rather
    // than built directly from resources.
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is showing. showTrackInfo sets it, the dialog's OK
     * and cancel handlers clear it, and it is saved so a recreated activity knows the dialog was
     * up.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY; // Store scroll Y pos for save/restore - 0 is top
    /**
     * Source compared by isNewInfoUrl; a live stream whose source equals it skips the metadata
     * fetch. Declared volatile so that a write from another thread is visible here.
     */
    volatile String lastBadInfoUrl;
    /**
     * Content view inflated for dialog 2 in onCreateDialog; refreshTrackInfoViews and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission,
     * with -1 meaning none. They survive the trip to the settings screen and recreation, and the
     * permission callbacks read them back.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;

    /**
     * Connection to the player service. Its callbacks arrive on the main thread, so they can
     * update views directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // The service object comes from the binder's serviceReference, and serviceBound is set
            // before anything else, so refreshPlaybackUi and isPlayingPlaylist below see the new
            // service.
            audioService = (AudioService) ( ( ServiceBinder )service ).serviceReference.get();
            serviceBound = true;

            // At this point playlist is still the activity's own object. isPlayingPlaylist
            // therefore compares it with whatever list the service already holds, and the controls
            // show that track's duration, position and title only when the two match.
            refreshPlaybackUi();
            // A paused track from this list gets the blinking time, the same as a Paused broadcast
            // would give it.
            if ( audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlaybackState.Paused )
            {
                if ( titleBlinker != null )
                {
                    titleBlinker.start();
                }
            }

            // Reconciles the two lists. A non-empty service list with the same identity replaces
            // the activity's own, so both share one object and one current index. A missing or
            // empty service list is replaced by the activity's. A non-empty list for a different
            // playlist is left alone, so whatever the service plays keeps playing.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSamePlaylist( servicePlaylist ) )
                    {
                        // Take over the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        // startIndex is zeroed and setResumePlayback(false) is called every time a
                        // playlist is handed to or taken from the service. The same pair appears
                        // in playTrack and in the pause, stop and rewind context actions.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback( false );

                        // The adapter is pointed at the adopted object, so the rows and the
                        // service read the same list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setResumePlayback( false );
                }
                // A track supplied by the intent plays only when the service is stopped, or paused
                // on a different playlist; a paused track of this same list is not interrupted.
                // Example: AutoPlayTrack 3 while the service sits paused on this list plays
                // nothing, and the request is still used up.
                if ( autoPlayTrack >= 0 )
                {
                    if ( audioService.isStopped() ||
                            ( audioService.isPaused() && ! playlist.isSamePlaylist( audioService.getPlaylist() ) ) )
                    {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    // Unlike the same step in setupPlaylistAdapter, track 0 starts here without
                    // looking at the service's state.
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved preferences, because both getters read those first.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // Only the flag changes. audioService keeps its reference until onDestroy, so a null
            // check alone does not tell whether the service is connected.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // Uses the same binder pattern as the player connection. The flag is set here again,
            // although onStart already set it from bindService's result.
            audioCacheService = (AudioCacheService) ( ( ServiceBinder )service ).serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is selected before this activity's own cache file name goes to
            // mergeAndDeleteCache. Both calls run on every connection, including reconnects after
            // an onStop.
            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.mergeAndDeleteCache( "Audio239888_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // Clearing the flag lets the next onStart start and bind the cache service again.
            cacheServiceBound = false;
            cacheHandler = null;
        }
    };

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing once audioService is null or onStop has dropped the seek bar, and the
            // loop then ends because nothing reposts it.
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition gives -1 when there is no position. The bar still
                    // receives -1, which SeekBar clamps to its minimum, while the text shows 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }
                    // The runnable reposts itself one second later only while the service is
                    // playing, so a pause or stop ends the loop until refreshPlaybackUi starts it
                    // again. Example: at position 65000 the bar gets 65000, the text gets
                    // TimeFormatter's form of 65000, and the next run follows 1000 ms later.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Handle results of Refresh, managing UI updates related to playlist loading.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast from the playlist manager arrives here. The action picks the step, and
         * an action not listed does nothing.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Decided before playlist is replaced. The loaded list goes to the service only if
                // the service holds no list, or holds the one this activity showed until now.
                boolean playLoadedPlaylist = ( audioService != null &&
                        ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist( playlist ) ) );
                // The stored repeat and shuffle modes are copied onto the loaded list, so the
                // user's current choice overrides whatever modes the loaded list carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager hands the result over through its static current playlist rather
                // than the intent. A null result means there is nothing to apply, but the refresh
                // animation still stops.
                Playlist loadedPlaylist = Audio239888_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    // Save changed playlist and update activity state
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update service with fixed playlist
                    syncServicePlaylist( playlist );
                    // Rebinding the adapter also resolves any pending auto play, since a playlist
                    // exists now.
                    setupPlaylistAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // A loaded list is written back at once. The EXPANDED branch below skips this
                    // step, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylistToDisk();

                    // Hands the list to the service again when the earlier check allowed it.
                    // syncServicePlaylist may already have done so, or may have returned early for
                    // a different playlist.
                    if ( playLoadedPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    // The playback controls are refreshed on a load, but not on an expand.
                    refreshPlaybackUi();

                    if ( audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Paused )
                    {
                        if ( titleBlinker != null )
                        {
                            titleBlinker.start();
                        }
                    }
                }
                // The refresh animation stops whether or not a list was delivered.
                clearRefreshing();
            }
            else if ( "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
                // Nothing to do
            }
            else if ( "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here and the playback
                // controls are not refreshed.
                boolean playLoadedPlaylist = ( audioService != null &&
                        ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist( playlist ) ) );
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio239888_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    // Save changed playlist and update activity state
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update service with fixed playlist
                    syncServicePlaylist( playlist );
                    setupPlaylistAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if ( playLoadedPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                clearRefreshing();
            }
            else if ( "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // With no loaded list, the activity asks for one to be expanded from the resource
                // arrays instead. This keeps the refresh animation running until an EXPANDED or
                // expanding-error broadcast arrives.
                expandPlaylist();
            }
            else if ( "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status extra names a PlaylistStatus constant; without it, the error is
                // ignored.
                String status = intent.getStringExtra( "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf( status );
                    switch ( loadStatus )
                    {
                        // Only an expanding error stops the refresh animation. Save and load
                        // errors return with it still running, and other statuses do nothing.
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            clearRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handle playback status for the AudioService, which manages MediaPlayer,
     * Notification and background playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Service broadcasts are applied only while the service plays this activity's playlist;
         * otherwise the receiver returns before reading any extra.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( ! isPlayingPlaylist() ) return;

            // A state change updates the buttons, blink, seek bar and title, and then redraws
            // every row.
            if ( "com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateName = intent.getStringExtra( "com.example.dev18.hebrewaudiobible.extra.STATE" );
                intent.getIntExtra( "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0 );
                // valueOf throws IllegalArgumentException for a name outside PlaybackState, and
                // NullPointerException when the state extra is missing.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf( stateName );
                switch ( newState )
                {
                    // Playing refreshes the duration, position and title through
                    // refreshPlaybackUi, shows the pause button and keeps the time text steady.
                    case Playing:

                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        startTitleBlink();
                        break;

                    // Preparing shows the new title at once and resets the bar and time to the
                    // start, before refreshPlaybackUi has set the track's duration as the bar's
                    // range.
                    case Preparing:

                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        startTitleBlink();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:

                        updatePlayPauseButtons( false );
                        if ( titleBlinker != null )
                        {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:

                        // onStop may have dropped the seek bar, so it is looked up again before
                        // being reset.
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        // The title is blanked unless it is unset or already reads no_track, so a
                        // no_track text stays visible after stopping.
                        if ( statusText != null &&
                                !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // The new position comes in the SEEK_POSITION extra, or 0 when that is absent. It
                // updates the bar and the time text without asking the service.
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.format( position ) );
                }
            }
            else if ( "com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String title = intent.getStringExtra( "com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT" );
                // An empty title becomes no_track. A non-empty title that arrives while the
                // service is stopped is replaced by an empty one, unless the current text is unset
                // or no_track, the same rule as the Stopped case above.
                if ( title == null || title.length() == 0 )
                {
                    title = getString( R.string.no_track );
                }
                else
                {
                    if ( audioService != null &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        title = "";
                    }
                }
                setTrackTitle( title );
            }
            else if ( "com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals( action ) )
            {
                // Nothing to do
            }
            else if ( "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals( action ) )
            {
                // A missing message leaves the current title in place.
                String errorMessage = intent.getStringExtra( "com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Any of the STATUS_CHANGE, DOWNLOADED, DELETED and LOADED cache broadcasts redraws every row;
     * the intent's contents are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if ( recyclerView != null && recyclerView.getAdapter() != null )
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and removed
     * in onStop. Both actions are received without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                // Nothing to do
            }
            else if ( "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals( action ) )
            {
                // Nothing to do
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each loaded cache entry with the file
     * system and the player. A saved entry whose file is gone becomes unsaved, a downloaded entry
     * becomes saved or falls back to READY, queued entries may be downloaded, and stale PLAYING or
     * STREAMING marks become STOPPED. It reads the activity through its activity field and returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio239888 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Set by any entry change below; the boxed result tells onPostExecute whether to
            // redraw the rows.
            boolean updatedItem = false;

            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                // The file checks need the cache subfolder setting. With it off, inFileSystem
                // stays false, so every loaded saved entry is marked unsaved and every downloaded
                // one goes back to READY, unless the task is cancelled first.
                boolean cacheSubfolder = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem = null;
                boolean playingCurrentPlaylist = false;
                // With a player present, entries are also compared with the player's current item.
                // Without one, only the file checks in the second loop run.
                if ( activity.audioService != null )
                {
                    playingCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // The player's item counts only while the service plays this same list;
                    // otherwise isSameItem compares against AudioItem.empty().
                    currentItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for ( int trackNo = 0; trackNo < numTracks; trackNo++ )
                    {
                        // Cancellation is checked before each track, and the loop breaks out once
                        // onStop has cancelled the task.
                        if ( ! isCancelled() )
                        {
                            AudioItem audioItem = activity.playlist.getItem( trackNo );
                            if ( audioItem != null )
                            {
                                String url = audioItem.source;
                                boolean currentTrack = audioItem.isSameItem( currentItem );
                                // Only entries already loaded in the cache service are inspected
                                // here; the player check further down still runs for the others.
                                if ( activity.audioCacheService.isLoaded( url ) )
                                {
                                    CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                    if ( cacheItem.saved )
                                    {
                                        // Saved at one point, but is it still in the cache?
                                        boolean inFileSystem = false;
                                        if ( cacheSubfolder &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 )
                                        {
                                            File item = new File(
                                                    activity.audioCacheService.getPath( url ) );
                                            inFileSystem = item.exists();
                                        }
                                        if ( ! inFileSystem )
                                        {
                                            activity.audioCacheService.setSaved( url, false );
                                            updatedItem = true;
                                        }
                                    }
                                    else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        // Downloaded but not saved, so see if we really have it
                                        boolean inFileSystem = false;
                                        if ( cacheSubfolder &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 )
                                        {
                                            File item = new File(
                                                    activity.audioCacheService.getPath( url ) );
                                            inFileSystem = item.exists();
                                        }
                                        // A downloaded entry whose file exists is promoted to
                                        // saved, and without the file it returns to READY. Either
                                        // way the row counts as changed.
                                        if ( inFileSystem )
                                        {
                                            activity.audioCacheService.setSaved( url, true );
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus( url, CacheItem.CacheState.READY );
                                        }
                                        updatedItem = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // With auto download on, a QUEUED entry starts downloading
                                    // when the item is downloadable and not a live stream. Other
                                    // states fall through to the stale-mark check.
                                    if ( autoDownload && state == CacheItem.CacheState.QUEUED )
                                    {
                                        // Only download items that can be stored
                                        if ( audioItem.isDownloadable() &&
                                                !audioItem.type.isLiveStream() )
                                        {
                                            activity.audioCacheService.download( audioItem.source );
                                        }
                                    }
                                    else if ((   state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING ) &&
                                            ( ! playingCurrentPlaylist ||
                                                    ! currentTrack ) )
                                    {
                                        // A PLAYING or STREAMING mark left on a track that the
                                        // service is not playing from this list is reset to
                                        // STOPPED. Example: the service moves from track 2 to
                                        // track 3 of this list; track 2's STREAMING mark becomes
                                        // STOPPED here, and track 3 is marked just below.
                                        activity.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
                                        updatedItem = true;
                                    }
                                }
                                // The player's own track is marked after the checks above, whether
                                // or not it was loaded. It becomes STREAMING or PLAYING while
                                // playing, depending on isStreaming, and PAUSED while paused;
                                // other player states leave the mark as it is.
                                if ( playingCurrentPlaylist && currentTrack )
                                {
                                    if ( activity.audioService.isPlaying() )
                                    {
                                        if ( activity.audioService.isStreaming() )
                                        {
                                            activity.audioCacheService.setStatus( url, CacheItem.CacheState.STREAMING );
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus( url, CacheItem.CacheState.PLAYING );
                                        }
                                        updatedItem = true;
                                    }
                                    else if ( activity.audioService.isPaused() )
                                    {
                                        activity.audioCacheService.setStatus( url, CacheItem.CacheState.PAUSED );
                                        updatedItem = true;
                                    }
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                else
                {
                    // Without a player, the same saved and downloaded checks run, and queued
                    // entries and play marks are left alone.
                    int numTracks = activity.playlist.size();
                    for ( int trackNo = 0; trackNo < numTracks; trackNo++ )
                    {
                        if ( ! isCancelled() )
                        {
                            AudioItem audioItem = activity.playlist.getItem( trackNo );
                            if ( audioItem != null )
                            {
                                String url = audioItem.source;
                                if ( activity.audioCacheService.isLoaded( url ) )
                                {
                                    CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                    if ( cacheItem.saved )
                                    {
                                        // Saved at one point, but is it still in the cache?
                                        boolean inFileSystem = false;
                                        if ( cacheSubfolder &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 )
                                        {
                                            File item = new File(
                                                    activity.audioCacheService.getPath( url ) );
                                            inFileSystem = item.exists();
                                        }
                                        if ( ! inFileSystem )
                                        {
                                            activity.audioCacheService.setSaved( url, false );
                                            updatedItem = true;
                                        }
                                    }
                                    else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        // Downloaded but not saved, so see if we really have it
                                        boolean inFileSystem = false;
                                        if ( cacheSubfolder &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 )
                                        {
                                            File item = new File(
                                                    activity.audioCacheService.getPath( url ) );
                                            inFileSystem = item.exists();
                                        }
                                        if ( inFileSystem )
                                        {
                                            activity.audioCacheService.setSaved( url, true );
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus( url, CacheItem.CacheState.READY );
                                        }
                                        updatedItem = true;
                                    }
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean( updatedItem );
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only when the pass changed something, the task wasn't cancelled,
            // and the list view still exists.
            if ( ! isCancelled() && updated && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final boolean checkActivityState() { return activityState.check( this, "none" ); }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio239888_activity_title );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected final void applyColors( int primaryDarkColor, int primaryColor )
    {
        // A dark color of 0xffffffff leaves the controls background as it was; the primary color
        // is applied either way.
        if ( primaryDarkColor != 0xffffffff )
        {
            this.controlsBackgroundColor = primaryDarkColor;
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor( this.controlsBackgroundColor );
            }
        }

        applyToolbarColors( primaryColor );
    }

    /**
     * Updates the colors of the playback controls.
     *
     * @param primaryColor Color for the controls, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors( int primaryColor )
    {
        // 0xffffffff selects the toolbar theme's active color, and with no toolbar theme set
        // primaryColor keeps its current value. Any other value is used directly.
        if ( primaryColor == 0xffffffff )
        {
            int toolbarThemeId = ThemeUtils.getThemeResourceId( this, R.attr.toolbar_theme );
            if ( toolbarThemeId != 0 )
            {
                this.primaryColor = ThemeUtils.getActiveColor(
                        ThemeUtils.getToolbarColors( this, toolbarThemeId ) );
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // The secondary color is used for inactive indicators.
        this.secondaryColor = this.primaryColor;
        // The theme is looked up again here, so even an explicitly passed color gets its inactive
        // counterpart from the theme. Without a theme, both colors are the same.
        int toolbarThemeId = ThemeUtils.getThemeResourceId( this, R.attr.toolbar_theme );
        if ( toolbarThemeId != 0 )
        {
            this.secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getToolbarColors( this, toolbarThemeId ), this.primaryColor );
        }

        // Update play and pause icons
        ImageView playButton = (ImageView) findViewById( R.id.play );
        if ( playButton != null )
        {
            playButton.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseButton = (ImageView) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            pauseButton.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
        }

        // Update the track title and current time
        TextView trackTitleText = (TextView) findViewById( R.id.track_title );
        if ( trackTitleText != null )
        {
            trackTitleText.setTextColor( this.primaryColor );
        }
        TextView currentTimeText = (TextView) findViewById( R.id.time_current );
        if ( currentTimeText != null )
        {
            currentTimeText.setTextColor( this.primaryColor );
        }

        // Update prev, next, shuffle and repeat icons
        ImageView prevButton = (ImageView) findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView nextButton = (ImageView) findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
        }

        // Update the total time
        TextView totalTimeText = (TextView) findViewById( R.id.time_total );
        if ( totalTimeText != null )
        {
            totalTimeText.setTextColor( this.primaryColor );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Created before anything else uses it, because onStart registers the receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio239888_activity_title );

        // Create the controls layout (for play, pause, stop, status icons)
        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
        // The stub is replaced by the music_controls layout. Passing NO_ID lets the inflated root
        // keep the id its layout gives it, instead of taking an id from the stub.
        if ( viewStub != null )
        {
            viewStub.setLayoutResource( R.layout.music_controls );
            viewStub.setInflatedId( View.NO_ID );
            View root = viewStub.inflate();
            if ( root == null )
            {
                viewStub.setVisibility( View.GONE );
            }
        }

        // Enable play button
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        // onClick handles clicks for all seven controls (play, pause, prev, next, stop, shuffle,
        // repeat) and tells them apart by view id.
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        // Enable pause button
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        // Enable prev button
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }

        // Enable next button
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        // Enable stop button
        ImageButton stopButton = (ImageButton) findViewById( R.id.stop );
        if ( stopButton != null )
        {
            stopButton.setOnClickListener( this );
        }

        // Enable shuffle indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }

        // Enable repeat indicator
        ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener( this );
        }


        // audio_main must provide the recycler, since it is used right below without a null check.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );

        // Specify that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize( true );

        // A vertical LinearLayoutManager, kept in a field because savePlaylistState reads its
        // scroll position and setupPlaylistAdapter sets it.
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Becomes true when the saved state shows a track info fetch was under way. Together with
        // showingTrackInfo, it sets the playlist age limit to zero below.
        boolean showTrackInfo = false;
        autoPlayPending = false;
        // Restores what onSaveInstanceState wrote; these key strings must match the ones used
        // there.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadInfoUrl = savedInstanceState.getString( "LastBad7Html" );
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingAudioItem != null )
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                // The restored title is shown at once, before either service connects.
                setTrackTitle( statusText );
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
            pendingPermissionType = savedInstanceState.getInt( "PendingPermissionType", -1 );
            pendingItemId = savedInstanceState.getInt( "PendingPermissionTrack", -1 );
        }
        Intent startIntent = getIntent();
        if ( startIntent != null )
        {
            // -1 when the intent has no AutoPlayTrack extra; the field comment says when the value
            // is used up.
            autoPlayTrack = startIntent.getIntExtra( "AutoPlayTrack", -1 );
            startIntent.getBooleanExtra( "fromNotification", false );
        }
        // Playlist setup runs only when the playlist manager hasn't been started. A running
        // manager already holds the playlist: it is taken below, or delivered through
        // PlaylistManagerReceiver while a load is still running.
        if ( ! Audio239888_PlaylistManager.isActive( this ) )
        {
            // Whether the manager expands the list is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio239888_track_types,
                    R.array.Audio239888_track_files
            );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // Maximum age of the saved file in seconds: 0 while track info was showing or
                // being fetched, and one day otherwise. Example: a plain start passes 86400 * 1000
                // = 86,400,000 ms to loadPlaylist.
                int ageSecs = ( showingTrackInfo || showTrackInfo ) ? 0 : 24 * 60 * 60;
                loadPlaylist( ageSecs * 1000L );
            }
            else
            {
                // Resource-based playlists are static, so build the playlist directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // The playlist id; the service and the playlist manager know the list by it.
                expander.id = "Audio239888/playlist_351664_214224_239888";
                // addTracks fills the list from the file, title, description and type arrays, and
                // the returned expander receives the modes and owner class set next.
                Playlist.PlaylistExpander trackExpander = expander.addTracks( this,
                        R.array.Audio239888_track_files,
                        R.array.Audio239888_track_titles,
                        R.array.Audio239888_track_descriptions,
                        R.array.Audio239888_track_types );
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                playlist = trackExpander.build();
                // audioService is still null this early in a new instance, so any pending auto
                // play waits for onServiceConnected.
                setupPlaylistAdapter();
            }
        }
        else
        {
            // A restored state already holds the expandable and refresh flags, so a fresh start
            // recomputes them here while the manager is running.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio239888_track_types,
                        R.array.Audio239888_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if ( Audio239888_PlaylistManager.isLoadingOrExpanding( this ) )
            {
                // We're already loading
                setRefreshing();
            }
            else
            {
                // No load is in progress, so the manager's current list is used as it is.
                playlist = Audio239888_PlaylistManager.getCurrentPlaylist();
                setupPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Set up content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadAd( this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

        // The default display's rotation is recorded once per creation.
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) )
                .getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // 0xffffffff makes applyToolbarColors take its colors from the toolbar theme.
        applyToolbarColors( 0xffffffff );
    }

    /**
     * Lower-cases the activity type and appends _event, which gives audio_event.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to the AudioService if it isn't already bound.
        if ( ! serviceBound && ! bindRequested )
        {
            // bindRequested is set before bindService, so until the connection arrives a second
            // onStart skips binding and onStop still unbinds.
            bindRequested = true;
            // The START action and player type 0 travel on the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running and keeps it alive while the binding lasts.
            Intent service = new Intent( "com.example.dev18.hebrewaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            service.putExtra( "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0 );
            bindService( service, playerConnection, Context.BIND_AUTO_CREATE );
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so a restart registers it afresh.
        if ( audioServiceReceiver == null )
        {
            IntentFilter stateFilter = new IntentFilter( "com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED" );
            stateFilter.addAction( "com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            stateFilter.addAction( "com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED" );
            stateFilter.addAction( "com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED" );
            stateFilter.addAction( "com.example.dev18.hebrewaudiobible.broadcast.ERROR" );
            stateFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver( audioServiceReceiver, stateFilter );
            }
        }
        if ( setRingtoneReceiver == null )
        {
            IntentFilter stateFilter = new IntentFilter(
                    "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET" );
            stateFilter.addAction( "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR" );
            stateFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                broadcastManager.registerReceiver( setRingtoneReceiver, stateFilter );
            }
        }
        if ( playlistManagerReceiver == null )
        {
            IntentFilter managerFilter = new IntentFilter(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            managerFilter.addAction( "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            managerFilter.addAction( "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            managerFilter.addAction( "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            managerFilter.addAction( "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.broadcast.ERROR" );
            managerFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                broadcastManager.registerReceiver( playlistManagerReceiver, managerFilter );
            }
        }
        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if ( ! cacheServiceBound )
        {
            Intent cacheIntent = new Intent( "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START",
                    null, this, AudioCacheService.class );
            startService( cacheIntent );
            // cacheServiceBound takes bindService's result, so it is true as soon as the bind is
            // accepted and onStop unbinds even if the connection never arrived.
            cacheServiceBound = bindService( cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE );
        }
        if ( audioCacheServiceReceiver == null )
        {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE" );
            cacheFilter.addAction( "com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED" );
            cacheFilter.addAction( "com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED" );
            cacheFilter.addAction( "com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED" );
            cacheFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver( audioCacheServiceReceiver, cacheFilter );
        }
        // Runs before either bind completes, so it shows the state of a service kept from an
        // earlier connection, or the no-track state when audioService is null.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return to the screen. An EXPANDED status
        // expands again, a SAVED status reloads the file when it is less than a day old, and other
        // statuses do nothing beyond the ad refresh.
        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus state = Audio239888_PlaylistManager.getStatus( this );
            if ( state == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( state == PlaylistStatus.SAVED )
            {
                // One day in seconds; loadPlaylist receives 86400 * 1000 = 86,400,000 ms.
                long ageSecs = 24 * 60 * 60;
                loadPlaylist( ageSecs * 1000 );
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps listIndex current for the scroll restore in
        // setupPlaylistAdapter.
        savePlaylistState();
        configChangeInProgress = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadAd( this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // No save is started while the playlist manager is busy expanding or saving.
        if ( playlistExpandable &&
                ! Audio239888_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylistToDisk();
        }

        // Don't keep doing the cache sync when we're not in the foreground
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbind from the service
        if ( serviceBound || bindRequested )
        {
            // Unbinding also happens when only a bind was requested, which releases a connection
            // that is still pending. Both flags are then reset so the next onStart binds again.
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        if ( cacheServiceBound )
        {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }
        if ( audioCacheServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }

        // Release UI references
        trackTitleText = null;
        seekBar = null;
        // The refresh animation stops on leaving the screen, and startProgressWhenActionReady is
        // cleared with it.
        clearRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled and the pending item dropped before the superclass destroys
        // the activity, and the blinker is stopped as well.
        if ( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingAudioItem = null;

        // Clear connections
        audioService = null;

        if ( titleBlinker != null )
        {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the framework retains an instance for recreation; onPause resets it.
        configChangeInProgress = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle savedState )
    {
        super.onSaveInstanceState( savedState );

        // Only a fetch still in progress is saved, and onCreate uses its presence to choose a
        // zero-age playlist load.
        if ( pendingAudioItem != null )
        {
            savedState.putParcelable( "GettingTrackInfo", pendingAudioItem );
        }
        savedState.putString( "LastBad7Html", lastBadInfoUrl );
        savedState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // TrackInfoScrollY is written, and onCreate restores 0.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedState.putString( "TrackInfoTitle", trackInfoTitle );
        savedState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedState.putString( "TrackInfoArtist", trackInfoArtist );
        savedState.putString( "TrackInfoYear", trackInfoYear );
        savedState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedState.putString( "TrackInfoDescription", trackInfoDescription );
        savedState.putBoolean( "StartProgressWhenActionReady", startProgressWhenActionReady );
        savedState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedState.putString( "StatusText", statusText );
        savedState.putInt( "PendingPermissionType", pendingPermissionType );
        savedState.putInt( "PendingPermissionTrack", pendingItemId );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Asks the playlist manager to expand the playlist from its files and save the result.
     */
    private void expandPlaylist()
    {
        // Create intent
        Intent playlistIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio239888_PlaylistManager.class );

        // The manager's current playlist is set to a list that carries only the id, modes and
        // owner class. The track resource arrays and the file name travel as intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = "Audio239888/playlist_351664_214224_239888";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio239888_PlaylistManager.setCurrentPlaylist( expander.build() );
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239888_track_files );
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239888_track_titles );
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239888_track_descriptions );
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239888_track_types );
        playlistIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239888_playlist.json" );

        // Expand the playlist and save the updated result
        playlistIntent.putExtra( "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        // Activity can spin refresh animation while waiting for the result
        startService( playlistIntent );
        // If the options menu isn't built yet, the animation is deferred until onCreateOptionsMenu
        // runs.
        setRefreshing();
    }

    /**
     * Associates the playlist with the RecyclerView and starts any pending auto play.
     */
    private void setupPlaylistAdapter()
    {
        // Nothing happens until the recycler exists.
        if ( recyclerView == null ) return;

        // The adapter is created once, with this activity as context, context menu listener and
        // click listener; later calls only swap the playlist it shows.
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this, // context menu
                            this, // item click
                            playlist,
                            R.layout.audio_list_row_audio239888 )
            );
        }
        else
        {
            // Change the playlist reference used by the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // Restore the list position, or use 0 if there is none yet
        SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
        if ( settings != null )
        {
            // Scrolls to the row that savePlaylistState stored at the last pause, or to row 0 on
            // the first run.
            int listIndex = settings.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Pending auto play is resolved only when both a playlist and the service exist; otherwise
        // the flags stay for onServiceConnected.
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Plays only when the service is stopped or paused on another list, so a paused
                // track of this list is left for the user to resume.
                if ( audioService.isStopped() ||
                        ( audioService.isPaused() && ! samePlaylist ) )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else if ( autoPlayPending )
            {
                // Pending track 0 uses the same stopped-or-paused-elsewhere check, and
                // autoPlayPending is cleared below whether or not anything played.
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() ||
                        ( audioService.isPaused() && ! samePlaylist ) )
                {
                    playTrack( 0 );
                }
            }
            else
            {
                // With nothing pending, the method returns here and leaves the flags as they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackSelected( int trackIndex )
    {
        // Negative indexes are ignored.
        if ( trackIndex < 0 ) return;
        playTrack( trackIndex );

        buildEventName();
        getString( R.string.Audio239888_activity_title );
        // Each selection is logged as a Play event.
        Analytics.logEvent( "Audio", "Play", "Audio239888" );
    }

    /**
     * Starts or changes playback to the specified track.
     *
     * @param trackIndex Index of the track to play.
     */
    private void playTrack( int trackIndex )
    {
        AudioItem audioItem = null;
        // The playlist's current index is set before the item is read, so the service receives the
        // list already pointing at this track.
        if ( playlist != null )
        {
            playlist.setCurrentIndex( trackIndex );
        }
        // The item is read from the adapter rather than the playlist; with no adapter or no item,
        // nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null )
        {
            audioItem = (AudioItem) adapter.getItem( trackIndex );
        }
        if ( audioItem != null && audioService != null )
        {
            // The service gets this list and a zero start position before the play intent, so
            // TRACK_INDEX refers to this list.
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setResumePlayback( false );
            Intent startService = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );
            startService.putExtra( "com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex );

            startService( startService );
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleText = null;
            // If the connection was lost, binding with the play intent brings onServiceConnected,
            // which refreshes the controls; with a live connection they are refreshed now.
            if ( ! serviceBound )
            {
                bindRequested = true;
                bindService( startService, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns preferences for repeat and shuffle settings.
     */
    private SharedPreferences getAudioPreferences()
    {
        // Repeat and shuffle live in this named preferences file, separate from the per-activity
        // file that holds the list position and player state.
        return getSharedPreferences( "com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Updates the repeat mode on the service and saves it.
     * @param repeatMode New repeat mode
     * @param notification Shown to the user when not empty.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String notification )
    {
        // The mode goes to the service, the shown list, the indicator and the stored preference,
        // in that order, and getRepeatMode then reads the preference back.
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator( repeatMode );
        // Save settings for next launch
        SharedPreferences sharedPreferences = getAudioPreferences();
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        // Show notification
        if ( notification != null && notification.length() > 0 )
        {
            // The toast text comes from onClick; menu selections pass null and show nothing.
            showToast( notification );
        }
    }

    /**
     * Updates the shuffle mode of the playlists and saves it.
     * @param shuffleMode New shuffle mode
     * @param notification Shown to the user when not empty.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String notification )
    {
        // Choosing shuffle reshuffles the shown list every time it is chosen, even when shuffle
        // was already on.
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameItems reports that it differs from
            // the shown list, or when there is no shown list. When the service shares the shown
            // list's object, that object was already shuffled just above.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ( playlist != null ? ! servicePlaylist.hasSameItems( playlist ) : true ) )
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator( shuffleMode );
        // Save settings for next launch
        SharedPreferences sharedPreferences = getAudioPreferences();
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        // Show notification
        if ( notification != null && notification.length() > 0 )
        {
            showToast( notification );
        }
    }

    /**
     * Returns the repeat mode, which is used to determine when to stop, repeat a song, or
     * repeat the playlist.
     *
     * @return Repeat mode value for the player.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Read stored preference
        SharedPreferences sharedPreferences = getAudioPreferences();
        if ( sharedPreferences != null )
        {
            // getString falls back to OFF's name, and valueOf never returns null (it throws on an
            // unknown name), so the fallback below runs only when no preferences object is
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf( sharedPreferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }
        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode =  Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns whether the playlist plays sequentially or shuffled.
     *
     * @return Shuffle mode value for the player.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Read stored preference
        SharedPreferences sharedPreferences = getAudioPreferences();
        if ( sharedPreferences != null )
        {
            // As in getRepeatMode, the stored name or SEQUENTIAL is parsed, and the fallback is
            // reached only without a preferences object.
            shuffleMode = Playlist.ShuffleMode.valueOf( sharedPreferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list position, player state and current track to the activity preferences.
     */
    private void savePlaylistState()
    {
        if ( layoutManager != null )
        {
            // Stores the first fully visible row; NO_POSITION, when no row is fully visible,
            // becomes 0.
            int scrollIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( scrollIndex == RecyclerView.NO_POSITION )
            {
                scrollIndex = 0;
            }

            // Save current position
            SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
            if ( settings != null )
            {
                SharedPreferences.Editor editor = settings.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", scrollIndex );
                    if ( playlist != null )
                    {
                        // When a list exists, its player state name and current index are stored
                        // together with the scroll row in the activity's own preferences.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        // With sharing enabled, the share item is pinned to the action bar with the share icon;
        // otherwise it is removed.
        if ( shareMenuEnabled )
        {
            // Set the share intent icon
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        // needRefreshAction comes from playlistExpandable in onCreate or from saved state, so the
        // refresh item stays only for expandable lists.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            // Start the refresh animation that was requested before the menu existed
            if ( startProgressWhenActionReady )
            {
                setRefreshing();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        // The superclass adds its common items to the inflated menu, and its result is returned.
        return super.addCommonMenuItems( inflater, menu );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Update repeat and shuffle checkbox with the latest values
        MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenuItem != null )
        {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if ( shuffleSubmenu != null )
            {
                // The submenu entry for the stored mode is checked each time the menu is prepared,
                // so it follows changes made through the indicators.
                int whichMenuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubmenu.findItem( whichMenuId );
                if ( menuItem != null )
                {
                    menuItem.setChecked( true );
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
        if ( repeatMenuItem != null )
        {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if ( repeatSubmenu != null )
            {
                int whichMenuId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their own entries; OFF and any other value check
                // repeat_mode_off.
                switch ( getRepeatMode() )
                {
                    case ONE_TRACK: whichMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: whichMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem( whichMenuId );
                if ( menuItem != null )
                {
                    menuItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:

                handled = true;
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.refresh:

                handled = true;
                // The scroll position is saved before the refresh replaces the list.
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getString( R.string.Audio239888_activity_title );
                Analytics.logEvent( "Audio", "Refresh", "Audio239888" );
                // The refresh is logged twice, once with this activity's label and once without a
                // label.
                Analytics.logEvent( "Audio", "Refresh", null );
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a list exists, while the shuffle entries below
                // don't check for one.
                if ( playlist != null )
                {
                    handled = true;
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    handled = true;
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    handled = true;
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle entries, so once the mode has changed the
                // item also goes to the superclass.
                handled = false;
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.share:
                handled = true;
                String shareMessage = "";
                // The share text is built from the service's now-playing text plus the item's URL.
                // Without a track in the service, it comes from the list's current item, and as a
                // last resort from NowPlayingFormatter. Example: now playing Song with a URL item
                // gives listening_to of Song, then a space and the source.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null &&
                            title.length() > 0 &&
                            ! title.equals( getString( R.string.no_track ) ) )
                    {
                        shareMessage = getString( R.string.listening_to ,title );
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isUrl() )
                    {
                        if ( shareMessage.length() > 0 )
                        {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.source;
                    }
                }
                else
                {
                    // Service has no track, so fall back to the playlist
                    if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    {
                        shareMessage = buildShareText( playlist.getCurrentItem() );
                    }
                }
                // lastSelectedIndex goes to NowPlayingFormatter when neither source produced any
                // text.
                if ( shareMessage.length() == 0 )
                {
                    shareMessage = getString( R.string.listening_to,
                            NowPlayingFormatter.getTitle( this, lastSelectedIndex ) );
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, shareMessage );
                startActivity( sendIntent );
                break;

            case R.id.stop:

                handled = true;
                if ( audioService != null )
                {
                    // Stop is sent to the service as an intent rather than as a direct call, like
                    // the other transport controls.
                    Intent stopService = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( stopService );
                }
                break;

            default:
                break;
        }
        // Unhandled items fall through to the superclass, and true is returned if either side
        // handled the item.
        if ( handled || super.onOptionsItemSelected( item ) )
        {
            return true;
        }
        return false;
    }

    private boolean isPlayingPlaylist()
    {
        // True only while the service holds a list that isSamePlaylist matches with the shown one.
        // The controls use it to choose between commanding the service and moving the shown list.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    @Override
    public final void populateContextMenu( ContextMenu menu, int menuIndex )
    {
        // Entries are added only for a valid index. Each entry's id carries the playlist index and
        // its group id names the action, which onContextItemSelected switches on.
        if ( playlist != null && playlist.isValidIndex( menuIndex ) )
        {
            AudioItem audioItem = playlist.getItem( menuIndex );
            if ( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );
                // Group 6 opens track info and is offered only when the item could be read.
                menu.add( 6, menuIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // Group 1 also needs a phone radio as reported by hasTelephony, while groups 2 to 4
            // depend only on their switches.
            if ( ringtoneEnabled && hasTelephony() )
            {
                menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone );
            }
            if (notificationSoundEnabled )
            {
                menu.add( 2, menuIndex, 0, R.string.audio_context_menu_notification_sound );
            }
            if (alarmSoundEnabled )
            {
                menu.add( 3, menuIndex, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareContextEnabled )
            {
                menu.add( 4, menuIndex, 0, R.string.audio_context_menu_share );
            }
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19).
            if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
            {
                // Without the cache service, an empty CacheItem is checked instead, and its fields
                // choose the download entries.
                CacheItem cacheItem = audioCacheService != null ?
                        audioCacheService.getItem( audioItem.source ) : CacheItem.empty();
                if ( cacheItem.saved )
                {
                    menu.add( 19, menuIndex, 0, R.string.audio_context_menu_delete_download );
                }
                else if ( cacheItem.state == CacheItem.CacheState.QUEUED ||
                        cacheItem.state == CacheItem.CacheState.DOWNLOADING )
                {
                    menu.add( 13, menuIndex, 0, R.string.audio_context_menu_cancel_download );
                }
                else
                {
                    menu.add( 11, menuIndex, 0, R.string.audio_context_menu_download_and_play );
                    menu.add( 12, menuIndex, 0, R.string.audio_context_menu_download );
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem )
    {
        // Get item selected
        int menuIndex = menuItem.getItemId();
        // An id of -1 carries no track index, so the superclass handles that item.
        if ( menuIndex != -1 )
        {
            switch ( menuItem.getGroupId() )
            {
                // Sound groups 1 to 3 share one flow. When WRITE_SETTINGS is already allowed, the
                // storage check runs next; otherwise the settings screen is requested first and
                // onActivityResult continues the request.
                case 1:
                    if ( ringtoneEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission( 1, menuIndex );
                            break;
                        }
                        requestWriteSettingsPermission( 1, menuIndex );
                    }
                    break;

                case 2:
                    if ( notificationSoundEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission( 2, menuIndex );
                            break;
                        }
                        requestWriteSettingsPermission( 2, menuIndex );
                    }
                    break;

                case 3:
                    if ( alarmSoundEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission( 3, menuIndex );
                            break;
                        }
                        requestWriteSettingsPermission( 3, menuIndex );
                    }
                    break;

                case 4:
                    // Shares one row's text through ACTION_SEND; a missing item or list shows an
                    // error toast instead.
                    if ( shareContextEnabled )
                    {
                        Intent sendIntent = null;
                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( menuIndex );
                            if ( audioItem != null )
                            {
                                String shareMessage = buildShareText( audioItem );
                                if ( shareMessage.length() == 0 )
                                {
                                    shareMessage = getString( R.string.listening_to,
                                            NowPlayingFormatter.getTitle( this, lastSelectedIndex ) );
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction( Intent.ACTION_SEND );
                                sendIntent.setType( "text/plain" );
                                sendIntent.putExtra( Intent.EXTRA_TEXT, shareMessage );
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }

                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                        if ( sendIntent != null )
                        {
                            startActivity( sendIntent );
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog, and onPrepareDialog then starts
                // the fetch for pendingAudioItem.
                case 6:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuIndex );
                        if ( audioItem != null )
                        {
                            audioItem.type.isLiveStream();
                            pendingAudioItem = audioItem;
                            showDialog( 3 );
                        }
                    }
                    break;

                case 11:

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuIndex );
                        if ( audioItem != null && audioItem.isDownloadable() &&
                                ! audioItem.type.isLiveStream() )
                        {
                            // Every PendingIntent gets its own request code from
                            // RequestCodes.next(). A PendingIntent created without
                            // FLAG_UPDATE_CURRENT that matches an existing one in intent and
                            // request code is returned as is, with the old extras. Both are
                            // immutable, as Android 12 and later require a mutability flag.
                            final int requestCode = RequestCodes.next();
                            // FLAG_IMMUTABLE is used from API 23, and earlier releases get no
                            // flags.
                            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                    PendingIntent.FLAG_IMMUTABLE : 0;

                            // The playlist and title are read once here for the intent extras.
                            final Playlist savePlaylist = playlist;
                            final String saveTitle = audioItem.title;

                            // Intent that plays the track once it has been downloaded
                            Intent startService = new Intent(
                                    "com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class );
                            startService.putExtra( "com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", menuIndex );
                            startService.putExtra( "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0 );
                            // The play intent names its playlist by id and by the manager's action
                            // prefix; a title is added only when it is non-empty.
                            if ( savePlaylist != null )
                            {
                                startService.putExtra( "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                        savePlaylist.id );
                            }
                            startService.putExtra(
                                    "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio239888_PlaylistManager.getActionPrefix() );
                            if ( saveTitle != null && ! saveTitle.isEmpty() )
                            {
                                startService.putExtra( "com.example.dev18.hebrewaudiobible.extra.TITLE", saveTitle );
                            }

                            // Tell the audio service how to load the playlist
                            Intent loadIntent = Audio239888_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio239888_playlist.json" );
                            // The load intent for the saved JSON file is wrapped in its own
                            // PendingIntent, with a second request code, and nested inside the
                            // play intent.
                            PendingIntent loadPending = PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    flags );
                            startService.putExtra(
                                    "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPending );

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    startService,
                                    flags );
                            if ( pendingIntent != null )
                            {
                                // With the cache service bound, the download is queued directly
                                // with the play PendingIntent. Otherwise a DOWNLOAD intent starts
                                // the service with AUTOPLAY set and the same PendingIntent.
                                if ( audioCacheService != null )
                                {
                                    audioCacheService.enqueueDownload(
                                            audioItem.source,
                                            false,
                                            true,
                                            pendingIntent );
                                }
                                else
                                {
                                    Intent activateService = new Intent(
                                            "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class );

                                    activateService.putExtra(
                                            "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source );

                                    activateService.putExtra( "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true );
                                    activateService.putExtra(
                                            "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent );

                                    startService( activateService );
                                }

                                buildEventName();
                                getString( R.string.Audio239888_activity_title );
                                Analytics.logEvent( "Audio", "Play", "Audio239888" );
                            }
                            else
                            {
                                // A null PendingIntent shows an error, and nothing is downloaded.
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;

                // Download only: there is no play intent, and AUTOPLAY is false when the service
                // has to be started.
                case 12:

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuIndex );
                        if ( audioItem != null && audioItem.isDownloadable() &&
                                ! audioItem.type.isLiveStream() )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download( audioItem.source );
                            }
                            else
                            {
                                Intent activateService = new Intent(
                                        "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );

                                activateService.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source );

                                activateService.putExtra( "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false );
                                startService( activateService );
                            }
                        }
                    }
                    break;

                case 13:

                    // Cancelling needs the bound cache service; without it, the selection does
                    // nothing.
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuIndex );
                        if ( audioItem != null )
                        {
                            audioCacheService.cancelDownload( audioItem.source );
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track and log a Play event.
                case 14:

                    playTrack( menuIndex );

                    buildEventName();
                    getString( R.string.Audio239888_activity_title );
                    Analytics.logEvent( "Audio", "Play", "Audio239888" );
                    break;

                case 15:

                    playTrack( menuIndex );

                    buildEventName();
                    getString( R.string.Audio239888_activity_title );
                    Analytics.logEvent( "Audio", "Play", "Audio239888" );
                    break;

                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track. The start position and the resume flag are reset first.
                case 16: // pause
                    if ( audioService != null && playlist != null &&
                            playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( menuIndex ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback( false );
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass() );
                        startService( pauseIntent );
                    }
                    break;

                case 17: // stop

                    if ( audioService != null && playlist != null &&
                            playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( menuIndex ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback( false );
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass() );
                        startService( stopIntent );
                    }
                    break;

                case 18: // set to beginning

                    if ( audioService != null && playlist != null )
                    {
                        boolean updated = false;
                        // For the playing track, both the player and the cache's stored position
                        // go back to 0. For any other row, only the cache position is reset, which
                        // needs the cache service. Rows are redrawn when either of these happened.
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                playlist.isCurrentIndex( menuIndex ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback( false );
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null )
                            {
                                audioCacheService.setPlaybackPosition( playlist.getSource( menuIndex ), 0 );
                            }
                            updated = true;
                        }
                        else
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.setPlaybackPosition( playlist.getSource( menuIndex ), 0 );
                                updated = true;
                            }
                        }
                        if ( updated )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete the download

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuIndex );
                        if ( audioItem != null )
                        {
                            // Deletes through the bound service, or else starts the service with a
                            // DELETE intent that names the source.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteDownload( audioItem.source );
                            }
                            else
                            {
                                Intent activateService = new Intent(
                                        "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                                activateService.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source );
                                startService( activateService );
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass. The known groups return true even when
                // their checks skipped the action.
                default:
                    return super.onContextItemSelected( menuItem );
            }
        }
        else
        {
            return super.onContextItemSelected( menuItem);
        }
        return true;
    }

    private void requestStoragePermission( int permissionType, int itemId )
    {
        // The request is remembered first, since the rationale dialog, the permission result and
        // the return from the settings screen all read it back.
        pendingPermissionType = permissionType;
        pendingItemId = itemId;
        // Without storage permission, a rationale dialog appears when the system suggests one;
        // otherwise the permission is requested directly. The sound type doubles as the request
        // code, which onRequestPermissionsResult maps back to a sound type.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                String prompt = getString( R.string.file_save_permission_request);
                showPermissionDialog(
                        prompt,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int whichButton )
                            {
                                switch ( whichButton )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, which the negative
                                        // and cancel paths reset to -1.
                                        ActivityCompat.requestPermissions(
                                                Audio239888.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User says no, so forget it
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                // User says no, so forget it
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType );
            }
        }
        else
        {
            // Permission is already granted, so the sound is set at once, with 1, 2 and 3 meaning
            // ringtone, notification and alarm, and the pending state is cleared.
            switch ( permissionType )
            {
                case 1:
                    setAsSound( itemId, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setAsSound( itemId, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setAsSound( itemId, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(
            String prompt,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    )
    {
        // One click listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( prompt )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
            {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before the first entry is read.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    // Storage permission was just granted, now try to set ringtone again
                    setAsSound( pendingItemId, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case 2:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    // Storage permission was just granted, now try to set notification sound again
                    setAsSound( pendingItemId, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case 3:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    // Storage permission was just granted, now try to set alarm sound again
                    setAsSound( pendingItemId, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }
        // The pending state is cleared after any result, granted or not, including codes passed to
        // the superclass.
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    private void requestWriteSettingsPermission( int permissionType, int itemId )
    {
        pendingPermissionType = permissionType;
        pendingItemId = itemId;
        String prompt = getString( R.string.write_settings_permission_request );
        showPermissionDialog(
                prompt,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        switch ( whichButton )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; its
                                // result comes back to onActivityResult with request code 50.
                                Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                                intent.setData(
                                        Uri.parse( "package:com.dalvitix.dev18.hebrewaudiobible" ) );
                                startActivityForResult(
                                        intent,
                                        50 );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User says no, so forget it
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // User says no, so forget it
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 this permission is granted at install time, so true is returned.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = Settings.System.canWrite( this );
        }
        return result;
    }

    /**
     * Shows the track information in a dialog once it has been fetched.
     *
     * @param audioItem Audio item the information belongs to.
     * @param metadata Stream metadata for the item, if any.
     */
    void showTrackInfo( final AudioItem audioItem, final StreamMetadata metadata )
    {
        // Clear the finished background task
        infoTask = null;
        // The pending item is cleared at once, and the item itself is captured by the posted
        // runnable.
        pendingAudioItem = null;

        // The dialog work is posted to mainHandler, so it runs on the main thread whichever thread
        // calls this method.
        if ( mainHandler != null )
        {
            mainHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove progress dialog
                    removeDialog( 3 );

                    // Compose title from the passed Shoutcast metadata
                    if ( metadata != null && metadata != StreamMetadata.empty() )
                    {
                        // Metadata other than the empty instance adds the song title, after two
                        // line separators, below the item title. It also builds a stream block of
                        // online or offline status, current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        String newline = System.getProperty( "line.separator" );

                        if ( metadata.getSongTitle().length() > 0 )
                        {
                            trackInfoTitle = audioItem.title  + newline +  newline +
                                    metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any nonzero streamStatus counts as online.
                        trackInfoShoutcast =
                                getString( metadata.streamStatus != 0?
                                        R.string.metadata_status_online: R.string.metadata_status_offline )
                                        + newline
                                        + getString( R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners )
                                        + newline
                                        + getString( R.string.metadata_peak_listeners,
                                        metadata.peakListeners )
                                        + newline
                                        + getString( R.string.metadata_max_listeners ,
                                        metadata.maxListeners )
                                        + newline
                                        + getString( R.string.metadata_bitrate ,
                                        metadata.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so refreshTrackInfoViews hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;

                    // Show track info dialog
                    showDialog( 2 );

                    // The analytics label depends on whether the source equals lastBadInfoUrl.
                    if ( isNewInfoUrl( audioItem.source ) )
                    {
                        Analytics.logEvent( "Audio", "Show Track Info", "Valid 7.html" );
                    }
                    else
                    {
                        Analytics.logEvent( "Audio", "Show Track Info", "Invalid 7.html" );
                    }
                }
            } );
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
        if ( pendingAudioItem != null )
        {
            pendingAudioItem.artist = trackInfoArtist;
            pendingAudioItem.album = trackInfoAlbum;
            pendingAudioItem.year = trackInfoYear;
        }
        infoTask = null;
        pendingAudioItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews()
    {
        // Each section (artist, album, year, stream, description) shows its heading, divider and
        // text only when its field is non-empty, and hides all three otherwise. The title is set
        // in both cases, with track_has_no_title when it is empty.
        if ( showingTrackInfo && trackInfoView != null )
        {
            TextView titleDetails = (TextView) trackInfoView.findViewById( R.id.title_text );
            if ( titleDetails != null )
            {
                if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                {
                    titleDetails.setText( trackInfoTitle );
                }
                else
                {
                    titleDetails.setText( getString( R.string.track_has_no_title ) );
                }
            }
            View artistHeader = trackInfoView.findViewById( R.id.artist_heading );
            View artistDivider = trackInfoView.findViewById( R.id.artist_line );
            TextView artistDetails = (TextView) trackInfoView.findViewById( R.id.artist_text );
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
            {
                if ( artistHeader != null )
                {
                    artistHeader.setVisibility( View.VISIBLE );
                }
                if ( artistDivider != null )
                {
                    artistDivider.setVisibility( View.VISIBLE );
                }
                if ( artistDetails != null )
                {
                    artistDetails.setText( trackInfoArtist );
                    artistDetails.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if ( artistHeader != null )
                {
                    artistHeader.setVisibility( View.GONE );
                }
                if ( artistDivider != null )
                {
                    artistDivider.setVisibility( View.GONE );
                }
                if ( artistDetails != null )
                {
                    artistDetails.setVisibility( View.GONE );
                }
            }
            View albumHeader = trackInfoView.findViewById( R.id.album_heading );
            View albumDivider = trackInfoView.findViewById( R.id.album_line );
            TextView albumDetails = (TextView) trackInfoView.findViewById( R.id.album_text );
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
            {
                if ( albumHeader != null )
                {
                    albumHeader.setVisibility( View.VISIBLE );
                }
                if ( albumDivider != null )
                {
                    albumDivider.setVisibility( View.VISIBLE );
                }
                if ( albumDetails != null )
                {
                    albumDetails.setText( trackInfoAlbum );
                    albumDetails.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if ( albumHeader != null )
                {
                    albumHeader.setVisibility( View.GONE );
                }
                if ( albumDivider != null )
                {
                    albumDivider.setVisibility( View.GONE );
                }
                if ( albumDetails != null )
                {
                    albumDetails.setVisibility( View.GONE );
                }
            }
            View yearHeader = trackInfoView.findViewById( R.id.year_heading );
            View yearDivider = trackInfoView.findViewById( R.id.year_line );
            TextView yearDetails = (TextView) trackInfoView.findViewById( R.id.year_text );
            if ( trackInfoYear != null && trackInfoYear.length() > 0 )
            {
                if ( yearHeader != null )
                {
                    yearHeader.setVisibility( View.VISIBLE );
                }
                if ( yearDivider != null )
                {
                    yearDivider.setVisibility( View.VISIBLE );
                }
                if ( yearDetails != null )
                {
                    yearDetails.setText( trackInfoYear );
                    yearDetails.setVisibility(  View.VISIBLE );
                }
            }
            else
            {
                if ( yearHeader != null )
                {
                    yearHeader.setVisibility( View.GONE );
                }
                if ( yearDivider != null )
                {
                    yearDivider.setVisibility( View.GONE );
                }
                if ( yearDetails != null )
                {
                    yearDetails.setVisibility( View.GONE );
                }
            }
            final View shoutcastHeader = trackInfoView.findViewById( R.id.shoutcast_heading );
            final View shoutcastDivider = trackInfoView.findViewById( R.id.shoutcast_line );
            final TextView shoutcastDetails = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
            {
                if ( shoutcastHeader != null )
                {
                    shoutcastHeader.setVisibility( View.VISIBLE );
                }
                if ( shoutcastDivider != null )
                {
                    shoutcastDivider.setVisibility( View.VISIBLE );
                }
                if ( shoutcastDetails != null )
                {
                    shoutcastDetails.setText( trackInfoShoutcast );
                    shoutcastDetails.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if ( shoutcastHeader != null )
                {
                    shoutcastHeader.setVisibility( View.GONE );
                }
                if ( shoutcastDivider != null )
                {
                    shoutcastDivider.setVisibility( View.GONE );
                }
                if ( shoutcastDetails != null )
                {
                    shoutcastDetails.setVisibility( View.GONE );
                }
            }
            final View descriptionHeader = trackInfoView.findViewById( R.id.description_heading );
            final View descriptionDivider = trackInfoView.findViewById( R.id.description_line );
            final TextView descriptionDetails = (TextView) trackInfoView.findViewById( R.id.description_text );
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
            {
                if ( descriptionHeader != null )
                {
                    descriptionHeader.setVisibility( View.VISIBLE );
                }
                if ( descriptionDivider != null )
                {
                    descriptionDivider.setVisibility( View.VISIBLE );
                }
                if ( descriptionDetails != null )
                {
                    descriptionDetails.setText( trackInfoDescription );
                    descriptionDetails.setVisibility( View.VISIBLE );

                    // Restore scroll position after the TextView is laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                    if ( scrollView != null )
                    {
                        scrollView.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // trackInfoScrollY is read when the runnable runs after layout, so
                                // the restored or reset offset applies to the laid-out text.
                                scrollView.scrollTo( 0, trackInfoScrollY );
                            }
                        } );
                    }
                }
            }
            else
            {
                if ( descriptionHeader != null )
                {
                    descriptionHeader.setVisibility( View.GONE );
                }
                if ( descriptionDivider != null )
                {
                    descriptionDivider.setVisibility( View.GONE );
                }
                if ( descriptionDetails != null )
                {
                    descriptionDetails.setVisibility( View.GONE );
                }
            }
        }
    }

    private boolean isNewInfoUrl( String contentPath )
    {
        // False for null or for the source last recorded as bad. Example: with lastBadInfoUrl
        // null, any non-null source counts as new.
        return contentPath != null && ! contentPath.equals( lastBadInfoUrl );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        switch( id )
        {
            case 2: // Track information dialog

                LayoutInflater factory = LayoutInflater.from( this );
                // A fresh trackInfoView is inflated each time the dialog is created, and
                // refreshTrackInfoViews writes into that latest one.
                trackInfoView = factory.inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int whichButton )
                            {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // reading the scroll position.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;

            case 3: // Track information progress dialog

                ProgressDialog progressBar =  new ProgressDialog( this );
                dialog = progressBar;
                progressBar.setMessage( getString( R.string.getting_track_info ) );
                progressBar.setIndeterminate( true );
                progressBar.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling the spinner also cancels a running fetch and removes the
                        // dialog, so it is rebuilt the next time it is shown.
                        if ( infoTask != null )
                        {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                break;

            default:

                dialog = super.onCreateDialog( id );
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 )
        {
            refreshTrackInfoViews();
        }
        else if ( id == 3 )
        {
            // Handle metadata fetch
            final AudioItem audioItem = pendingAudioItem;
            // Dialog 3 starts the fetch for pendingAudioItem. Live streams use MetadataFetchTask,
            // assets use AssetInfoTask on an opened file descriptor, and other items use
            // FileInfoTask on the source; each result goes to a listener or callback object built
            // with this activity.
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
                    // Start with a live stream
                    if ( isNewInfoUrl( audioItem.source ) )
                    {
                        // A stream not recorded as bad is fetched, and the task receives its
                        // source string.
                        pendingAudioItem = audioItem;
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask( new Audio239888_TrackInfoResultListener( this, audioItem ) );
                        infoTask = streamInfoTask;
                        streamInfoTask.execute( new String[]{ audioItem.source } );
                        return;
                    }
                    // A stream recorded as bad skips the fetch and shows the item's own fields
                    // with empty metadata.
                    showTrackInfo( audioItem, StreamMetadata.empty() );
                    return;
                }

                // Show info for the file, asset or cloud item.
                pendingAudioItem = audioItem;
                MetadataCallback postHandler = new Audio239888_TrackInfoMetadataCallback( this, audioItem );
                if ( audioItem.isAsset() )
                {
                    AssetInfoTask fileInfoTask = new AssetInfoTask( postHandler );
                    infoTask = fileInfoTask;
                    try
                    {
                        // Asset URLs are relative to the playlist folder, when it has one. Example:
                        // url "track.mp3" in folder "audio" is opened as "audio/track.mp3".
                        String path = audioItem.source;
                        String folder = playlist != null ? playlist.folder : null;
                        if ( folder != null && !"".equals( folder ) )
                        {
                            path = folder + "/" + path;
                        }
                        // openFd throws an IOException for a missing asset, and also for one
                        // stored compressed; the catch below handles both.
                        fileInfoTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
                        return;
                    }
                    catch ( IOException e )
                    {
                        // The info dialog then shows what the item itself says.
                        e.printStackTrace();
                        if ( mainHandler != null )
                        {
                            mainHandler.post( new Audio239888_TrackInfoFallbackRunnable( this, audioItem ) );
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset goes to FileInfoTask with
                // its source string.
                FileInfoTask fileInfoTask = new FileInfoTask( postHandler );
                infoTask = fileInfoTask;
                fileInfoTask.execute( new String[]{ audioItem.source } );
                return;
            }

            // Release the progress dialog and tell why
            if ( mainHandler != null )
            {
                mainHandler.post( new Audio239888_UnableToGetTrackInfoRunnable( this ) );
            }
            Analytics.logEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Return from the write-settings screen. If writing is now allowed and a request is
        // pending, it continues with the storage check; if not, the request is dropped.
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( pendingPermissionType != -1 && pendingItemId != -1 )
                {
                    requestStoragePermission( pendingPermissionType, pendingItemId );
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    private boolean hasTelephony()
    {
        // Without a telephony service the device is not ruled out.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // Example: a device whose phone type is PHONE_TYPE_NONE reports false, which hides the
        // ringtone entry and blocks setting a ringtone.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the service that sets the audio item as a ringtone, notification sound or
     * alarm sound.
     * @param itemId Index of the track in the playlist.
     * @param soundType One of the RingtoneManager sound types.
     */
    private void setAsSound( int itemId, int soundType )
    {
        // Checks run in order: external storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and a telephony device for ringtones. Each failure shows its
        // own toast and returns.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem audioItem = null;
                if ( playlist.isValidIndex( itemId ) )
                {
                    audioItem = playlist.getItem( itemId );
                }
                if ( audioItem != null )
                {
                    if ( audioItem.type.isLiveStream() )
                    {
                        Toast.makeText(
                                Audio239888.this,
                                getString( R.string.unable_to_set_live_stream, getMediaTypeName( soundType ) ),
                                Toast.LENGTH_LONG ).show();
                        return;
                    }
                    if ( ! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText(
                                Audio239888.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService as
                    // extras.
                    Intent setRingtone = new Intent(
                            Audio239888.this, SetRingtoneService.class );

                    // Pass in the audio item and type
                    setRingtone.putExtra(
                            "com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem );
                    setRingtone.putExtra(
                            "com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    setRingtone.putExtra(
                            "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType );

                    startService( setRingtone );
                    return;
                }
                Toast.makeText(
                        Audio239888.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText(
                    Audio239888.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText(
                Audio239888.this,
                getString( R.string.unable_to_set_no_external_storage, getMediaTypeName( soundType ) ),
                Toast.LENGTH_LONG ).show();
    }

    /**
     * Returns the requested sound type as localized String.
     *
     * @param soundType One of the RingtoneManager sound types.
     * @return The localized sound type name.
     */
    private String getMediaTypeName( int soundType )
    {
        String name;
        switch ( soundType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString( R.string.alarm_sound );
                break;

            default:
                // Any other type throws, so callers must pass one of the three RingtoneManager
                // types.
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }
        return name;
    }

    /**
     * Returns the audio track as a formatted "listening to" String.
     *
     * @param audioItem The track to format.
     * @return The title with artist, album and year when set, and the URL when the track can
     * be shared; or the URL when there is no title.
     */
    private String buildShareText( AudioItem audioItem )
    {
        // Builds "title (artist, album, year)", leaving out empty parts, and appends the URL when
        // the item is shareable. Example: title "Track", artist "Artist", no album, year "2001"
        // gives "Track (Artist, 2001)". Without a title only the URL is used. A non-empty result
        // goes through the listening_to format.
        String shareMessage = "";
        if ( audioItem != null )
        {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 )
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if ( haveArtist || haveAlbum || haveYear )
                {
                    // Only the parts present are joined with commas inside the parentheses; with
                    // album and year only, the result is Title (Album, Year).
                    title = title + " (";
                    if ( haveArtist )
                    {
                        title += artist;
                        if ( haveAlbum )
                        {
                            title += ", " + album;
                        }
                        if ( haveYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( haveAlbum )
                    {
                        title += album;
                        if ( haveYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( haveYear )
                    {
                        title += year;
                    }
                    title += ")";
                }
                shareMessage = title;
                // Only URL items get their source appended after a space.
                if ( audioItem.isUrl() )
                {
                    if ( shareMessage.length() > 0 )
                    {
                        shareMessage += " ";
                    }
                    shareMessage += audioItem.source;
                }
            }
            else
            {
                // Just displays the file or URL
                String description = audioItem.source;
                if ( description != null && description.length() > 0 )
                {
                    shareMessage = audioItem.source;
                }
            }
        }
        return shareMessage.length() > 0 ? getString( R.string.listening_to , shareMessage ) : "";
    }

    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int viewId = view.getId();
            if ( viewId == R.id.play )
            {
                // Play hands the service the shown list and asks for that list's current index, or
                // for 0 without a list; player type 0 is sent, as on binding.
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    Intent playService = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass() );
                    playService.putExtra( "com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                            (
                                    playlist  != null
                                            ? playlist.getCurrentIndex()
                                            : 0
                            )
                    );
                    playService.putExtra( "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0 );
                    startService( playService );

                    buildEventName();
                    getString( R.string.Audio239888_activity_title );
                    Analytics.logEvent( "Audio", "Play", "Audio239888" );
                }
            }
            else if ( viewId == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent pauseService = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( pauseService );
                }
            }
            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent stopService = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( stopService );
                }
            }
            else if ( viewId == R.id.prev )
            {
                // Prev and next command the service while it plays this list. Otherwise they only
                // move the shown list's current index and redraw the rows, without starting
                // playback.
                if ( isPlayingPlaylist() )
                {
                    Intent previousService = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( previousService );
                }
                else if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( viewId == R.id.next )
            {
                if ( isPlayingPlaylist() )
                {
                    Intent nextService = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( nextService );
                }
                else if ( playlist != null )
                {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( viewId == R.id.indicator_shuffle )
            {
                // Shuffle flips between sequential and shuffle and shows a toast for the new
                // state.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( viewId == R.id.indicator_repeat )
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch ( mode )
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void setRefreshing()
    {
        // Expanding the refresh item's action view shows the progress. When the item doesn't exist
        // yet, startProgressWhenActionReady lets onCreateOptionsMenu do this later.
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenActionReady = false;
        }
        else
        {
            // The refresh menu item doesn't exist yet, so start when it is created
            startProgressWhenActionReady = true;
        }
    }

    private void clearRefreshing()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        // The deferred flag is cleared even without a menu item, so a load that has already
        // finished doesn't start the animation once the menu is built.
        startProgressWhenActionReady = false;
    }

    private void refreshPlaybackUi()
    {
        // The controls layout is optional, so only continue when the seek bar exists.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            // The bar works only while the service plays this list; otherwise everything resets to
            // the no-track state and the time text stops blinking.
            if ( audioService != null && isPlayingPlaylist() )
            {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() )
                {
                    // The bar's range is the track duration, in the same units as
                    // getCurrentPosition, so progress and position line up.
                    seekBar.setMax( audioService.getDuration() );

                    // Show track name in title if a track is ready
                    if ( trackTitleText == null ||
                            statusText == null ||
                            statusText.equals( getString( R.string.no_track ) ) )
                    {
                        // The service's title replaces the current one only when no title view is
                        // cached, no title is set, or the title reads no_track; otherwise an error
                        // or other status shown earlier stays.
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    // Show current song time
                    int position = audioService.getCurrentPosition();
                    // Example: position 30000 in a duration of 180000 puts the thumb a sixth of
                    // the way along and shows both times through TimeFormatter; -1 for either
                    // value shows 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    // Show total time
                    int total = audioService.getDuration();
                    if ( total != -1 )
                    {
                        setTotalTime( TimeFormatter.format( total ) );
                    }
                    else
                    {
                        setTotalTime( "0:00" );
                    }

                    // This restarts the updater in case we're in the middle of playing
                    if ( audioService.isPlaying() )
                    {
                        // Restarts the progress loop when playback is already under way.
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // Let user change position from UI
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // A new listener is set on each refresh. A user's drag seeks the service
                        // only while it plays this list, but the time label follows the drag
                        // either way.
                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }

                            setCurrentTime( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // Set pause or start button
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Loads the playlist from Audio239888_playlist.json if the file is available and not
     * too old.
     * @param maxAgeMillis Maximum time since last saved for the file to be used.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent loadIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.action.LOAD",
                null,
                this,
                Audio239888_PlaylistManager.class );
        // maxAgeMillis goes to the manager together with the file name, and a value of 0 is passed
        // through unchanged.
        loadIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239888_playlist.json" );
        loadIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis );
        startService( loadIntent );
    }

    /**
     * Saves the playlist to Audio239888_playlist.json.
     */
    private void savePlaylistToDisk()
    {
        Intent saveIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.action.SAVE",
                null,
                this,
                Audio239888_PlaylistManager.class );
        saveIntent.putExtra(
                "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239888_playlist.json" );
        // The list travels through the manager's static current playlist, which is set before the
        // SAVE intent, so the intent carries only the file name.
        Audio239888_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /**
     * Gives a freshly loaded playlist to the service, keeping the service's current track
     * selected when the service plays a matching playlist.
     */
    private void syncServicePlaylist( Playlist loadedPlaylist )
    {
        // Nothing happens without both a service and a loaded list.
        if ( audioService != null && loadedPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.validate();
                // When the service's list is not identical to the activity's previous list but is
                // the same playlist as the loaded one, the loaded list's current index moves to
                // the player's track. It uses the service's own index if that still names the
                // item, else the item's position in the loaded list, else the position of its
                // source.
                if ( ! servicePlaylist.isIdenticalTo( playlist ) )
                {
                    // A different playlist in the service is left untouched, and the method
                    // returns without handing over the loaded list.
                    if ( ! servicePlaylist.isSamePlaylist( loadedPlaylist ) )
                    {
                        return;
                    }
                    // Example: the service's index is -1 and its current item sits at position 2
                    // of the loaded list, so 2 becomes current. If neither lookup finds the item,
                    // the loaded list's index stays as it was.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ( newIndex == -1 ||
                            ! AudioItem.areSame(
                                    servicePlaylist.getItem( newIndex ),
                                    audioService.getCurrentItem() ) )
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if ( currentAudioItem != null )
                        {
                            newIndex = loadedPlaylist.indexOf( currentAudioItem );
                            if ( newIndex == -1 )
                            {
                                // Track may have been moved, so look for it by URL
                                newIndex = loadedPlaylist.indexOfSource( currentAudioItem.source );
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    if ( loadedPlaylist.isValidIndex( newIndex ) )
                    {
                        loadedPlaylist.setCurrentIndex( newIndex );
                    }
                }
                // The player's state is copied onto the loaded list before the list is handed
                // over.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached when the service held no list or a matching one; the service gets the loaded
            // list and its start position is reset.
            audioService.setPlaylist( loadedPlaylist );
            audioService.startPosition = 0;
        }
    }

    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Pause shows only when the caller says playing and the service plays this list; otherwise
        // play shows. Example: a track from another list playing leaves play visible here.
        boolean playMatch = isPlaying && isPlayingPlaylist();
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( playMatch )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( playMatch )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode mode )
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            // SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL
            // and any other mode set the shuffle icon in the secondary color.
            switch ( mode )
            {
                case SEQUENTIAL:

                    shuffleIndicator.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:

                    shuffleIndicator.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:

                    shuffleIndicator.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updateRepeatIndicator( Playlist.RepeatMode mode )
    {
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            // ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
            // and differ by color, secondary for OFF and primary for ALL_TRACKS.
            switch ( mode )
            {
                case OFF:

                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:

                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:

                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    repeatIndicator.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:

                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void showToast( String msg )
    {
        // This shows a toast for the status message
        if ( msg != null && msg.length() > 0 )
        {
            if ( statusToast == null )
            {
                statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( statusToast != null )
            {
                statusToast.setText( msg );
                statusToast.show();
            }
        }
    }

    private void setTotalTime( String readableTime )
    {
        // A failed lookup leaves the field null, so the next call tries again, for example once
        // the controls exist.
        if ( totalTimeText == null )
        {
            totalTimeText = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeText != null )
        {
            totalTimeText.setText( readableTime );
        }
    }

    private void setCurrentTime( String readableTime )
    {
        if ( currentTimeText == null )
        {
            currentTimeText = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeText != null )
        {
            currentTimeText.setText( readableTime );
        }
    }

    private void setTrackTitle( String trackTitle )
    {
        // statusText is updated even when no title view exists, so it is still saved with the
        // instance state and compared by the receivers.
        statusText = trackTitle;
        if ( trackTitleText == null )
        {
            trackTitleText = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleText != null )
        {
            trackTitleText.setText( trackTitle );
        }
    }

    /**
     * Ends the blink animation of the currentTimeText view.
     */
    private void startTitleBlink()
    {
        // The blink ends only after currentTimeText has been looked up, and the text is left
        // visible.
        if ( titleBlinker != null && currentTimeText != null )
        {
            titleBlinker.stop();
            currentTimeText.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Overridden with an empty body, so the superclass's version is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
