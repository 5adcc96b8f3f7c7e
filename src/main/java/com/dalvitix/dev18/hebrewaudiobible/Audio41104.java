/*
 * Shows one audio playlist as a list of rows and drives playback through a bound AudioService,
 * with per-track downloads handled by a bound AudioCacheService. The playlist is either built at
 * once from four parallel resource arrays or requested from Audio41104_PlaylistManager, whose
 * results arrive as local broadcasts that replace the list, pass it to the service and redraw the
 * rows. onStart binds both services and registers four local broadcast receivers, and onStop
 * undoes each of these, so the receivers and bindings exist only between those two calls. Shuffle
 * and repeat choices persist in shared preferences and are read back whenever a list is built or a
 * menu is shown. A long press on a row opens a context menu for track info (fetched by background
 * tasks behind a progress dialog), sharing, setting the track as a system sound after permission
 * checks, and downloading, cancelling or deleting a cached copy.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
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
 * The activity acts as its own click listener for the player buttons and as the adapter's
 * context-menu and item-click listener, so row taps arrive in onTrackSelected and long presses in
 * populateContextMenu. Many fields are declared further down, near the code that uses them.
 */
public class Audio41104 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

    /**
     * Mirrors the cache service binding: set from bindService's return value in onStart and by the
     * connection callback, and used by onStop to decide whether unbindService must be called.
     */
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection connects. The download, delete and context-menu code falls
     * back to starting AudioCacheService with an explicit intent whenever this is null.
     */
    private AudioCacheService audioCacheService;

    
    /**
     * Passed to NowPlayingFormatter.getTitle for the fallback share text. -1 is its starting
     * value.
     */
    int trackType = -1;

    
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded, in which
     * case the list is loaded, saved and expanded through the playlist manager instead of being
     * built in onCreate. Survives recreation through the PlaylistIsExpandable bundle key.
     */
    private boolean playlistExpandable;
    
    
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0; both paths
     * clear it afterwards so it acts once.
     */
    private boolean shouldResumeList;

    
    /**
     * Background colour of the music-controls bar, set only when applyColors(int, int) receives a
     * primary colour other than white.
     */
    private int musicControlsColor;

    
    private static boolean enabled = true;

    
    private boolean retainingConfig;

    /**
     * Created in onCreate and used by playTrackAt, the receivers and the click handlers without
     * null checks, so onCreate must run before any of them.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible row is written to the activity's private preferences as
     * listIndex on pause and scrolled back to in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    
    /**
     * Holds the refresh action only while needRefreshAction keeps it in the menu; null otherwise,
     * in which case startRefreshAnimation defers through startProgressWhenReady instead of
     * animating.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * True while the track info dialog is open; cleared by its OK button and cancel listener,
     * saved across recreation, and used in onCreate to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after layout by updateTrackInfoLayout.
     */
    int trackInfoScrollY;
    /**
     * Static, so every instance of this screen shares one ActivityState; checkActivityState hands
     * it this activity and the string none.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Active tint for the play, pause, prev and next icons, the title and both time labels, and
     * for shuffle or repeat when they are on. onCreate calls applyColors, which replaces this
     * starting value whenever a theme colour or non-white primary is available.
     */
    private int accentColor = -536870913;
    /**
     * Inactive tint for the shuffle and repeat indicators when they are off; applyColors derives
     * it from accentColor and the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, which for an
     * activity is the main thread, so runnables posted by loadTrackInfo and onPrepareDialog touch
     * views and dialogs there.
     */
    private final Handler handler = new Handler();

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
        return getString(R.string.Audio41104_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    
	/**
	 * Runs the setup in a fixed order: music controls and their listeners first, then the
	 * RecyclerView, then restored state, and only then the playlist, because
	 * refreshPlaylistAdapter needs recyclerView and layoutManager and the load age depends on
	 * restored flags.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored before onStart, which registers every receiver through it; onCreate always runs
        // before the first onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        
        setActivityTitle(R.string.Audio41104_activity_title);

        
        // Replaces the placeholder with the music_controls layout. Passing View.NO_ID to
        // setInflatedId lets the inflated root keep its own id, which applyColors(int, int) later
        // looks up as R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // playButton and pauseButton are also looked up lazily in setPlayButtonVisible, so both
        // places use the same check-then-find pattern and either may fill the field first.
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
        
        // Prev, next, stop, shuffle and repeat all share onClick(View), which tells them apart by
        // view id; a layout lacking any of them just leaves it unwired.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // The layout must contain R.id.recycler; the next line dereferences it without a check.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Becomes true when a track info fetch was running at save time, so that, like an open
        // info dialog, it forces a fresh playlist load rather than a cached one.
        boolean isGettingTrackInfo = false;
        
        
        // Each key read here matches one written in onSaveInstanceState; a missing key gives
        // false, null or the stated default, for example -1 for the pending permission fields.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Managed dialogs are re-shown by the platform after recreation, so when the progress
            // dialog comes back onPrepareDialog finds this item again and restarts its fetch.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                isGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Shows the restored title before the service connects; refreshPlaybackUi later
            // overwrites it only when it is null or equals no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 in either field means no permission flow is waiting; onRequestPermissionsResult
            // and onActivityResult read these after recreation to finish a request that was in
            // progress.
            permissionKind = savedInstanceState.getInt("PendingPermissionType", -1);
            permissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        
        // Read only on a fresh start; after recreation the same launch intent would otherwise
        // trigger the auto-play a second time. autoPlayIndex is consumed by refreshPlaylistAdapter
        // or the service connection, whichever has both a list and a service first.
        Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        // Resets the flag on every creation, so a start of track 0 can only be requested by later
        // code in this run.
        shouldResumeList = false;
        
        // Three paths: an expandable list is loaded asynchronously and arrives as a
        // PlaylistManagerReceiver broadcast; a fixed list is built here from the resource arrays;
        // a list the manager already holds is taken over.
        if (!Audio41104_PlaylistManager.isActive(this)) {       
            // Asks whether the resource arrays describe a list that needs expanding; the answer
            // decides between the asynchronous load below and building the list right here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41104_track_types,
                    R.array.Audio41104_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                
                // Load fresh when a track info dialog is being restored, otherwise accept a day-old copy
                long maxAge = showingTrackInfo || isGettingTrackInfo? 0 : 86400000L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; passing 0 rejects any saved copy.
                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // and the latter falls back to expandPlaylist.
                loadPlaylist(maxAge);
            }
            else {
                
                // Builds the fixed list from the parallel files, titles, descriptions and types
                // arrays. expandPlaylist assigns the same id string, so both paths produce a list
                // with that id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio41104/playlist_351664_214224_41104";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Audio41104_track_files,
                        R.array.Audio41104_track_titles,
                        R.array.Audio41104_track_descriptions,
                        R.array.Audio41104_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a new list starts in the
                // modes the user last chose.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();
                // audioService is still null here, since binding starts in onStart, so any pending
                // auto-play waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // Takes over the list the manager already holds; it may be null while a load or
            // expansion is still running, in which case the adapter is attached when the broadcast
            // arrives.
            playlist = Audio41104_PlaylistManager.getPlaylist();
            if (playlist != null) refreshPlaylistAdapter();
            // On recreation these two flags come from the bundle instead, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41104_track_types,
                        R.array.Audio41104_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet during onCreate, so this normally just sets
            // startProgressWhenReady and the animation begins in onCreateOptionsMenu.
            if (Audio41104_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }
    
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // Color.WHITE tells applyColors to take its colours from the toolbar theme instead of from
        // the argument.
        applyColors(Color.WHITE);
    }

    /**
     * Color.WHITE acts as a marker for "use the theme": the accent becomes the toolbar theme's
     * active colour. Any other value is used as the accent directly. If the theme attribute
     * resolves to 0 and white is passed, the accent keeps its previous value.
     */
    private void applyColors(int primary) {
        
        if (primary == Color.WHITE) {
            int themeID = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                int[] toolbarPrimary = ThemeUtils.getToolbarColors(this, themeID);
                this.accentColor = ThemeUtils.getActiveColor(toolbarPrimary);
            }
        }
        else {
            this.accentColor = primary;
        }
        
        // secondaryColor starts equal to the accent and is replaced by the theme's inactive colour
        // when the theme is available; shuffle and repeat use it when off, every other control
        // uses the accent.
        this.secondaryColor = this.accentColor;
        int themeID = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            int[] toolbarPrimary = ThemeUtils.getToolbarColors(this, themeID);
            this.secondaryColor = ThemeUtils.getInactiveColor(toolbarPrimary, this.accentColor);
        }
        
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
    }

    /**
     * The primary colour paints the control bar unless it is white; the secondary colour goes to
     * applyColors(int) as its primary, so a white secondary falls back to theme colours there too.
     */
    @Override
    protected final void applyColors(int primary, int secondary) {
        if (primary != Color.WHITE) {
            musicControlsColor = primary;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }
        
        applyColors(secondary);
    }
    
    /**
     * Lower-cases the literal, producing audio_event.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }
    
    /**
     * Each registration below is guarded by a null check and onStop nulls every receiver again, so
     * a start always follows a stop and a receiver is never registered twice.
     */
    @Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// bindingRequested is set before bindService so a second onStart, or playTrackAt, does not
		// request a second bind while the first connection is still pending.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent bindIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            // The value 0 is the same player type sent by onClick's play intent and by the
            // download-and-play intent.
            bindIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; audioService becomes
			// usable only once audioServiceConnection.onServiceConnected runs.
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service; AudioServiceReceiver ignores each of them unless the service is playing this
        // screen's list.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }

        // Listens for SetRingtoneService's success and error broadcasts, sent after
        // setTrackAsSound starts that service.
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error results; the
        // loaded and expanded cases replace the list shown here.
        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when the service cannot be bound, and that result decides
            // whether onStop later unbinds.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Any cache status, download, delete or load broadcast simply redraws every row.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Uses whatever audioService is held; on a first start it is still null, so the disabled
        // no-track state is shown until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }
    
    /**
     * Only expandable lists are revisited. An EXPANDED status repeats the expansion; a SAVED
     * status reloads the JSON copy, accepting one up to a day old (86400000 ms). Any other status
     * leaves the current list alone.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio41104_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                
                
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();


    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }

    @Override
	protected void onPause() {
		super.onPause();

        // Records the scroll position and player state before the screen may be destroyed;
        // refreshPlaylistAdapter scrolls back to the stored row.
        savePlaylistPosition();

        
        retainingConfig = false;
	}
	
	@Override
    public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Reverses onStart: saves an expandable list, cancels the cache sync, unbinds both services,
	 * unregisters all four receivers and drops cached views so the next start finds fresh ones.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            // No save is requested while the manager reports it is already saving or expanding, so
            // a second save is not queued behind work in progress.
            if (playlist != null && !Audio41104_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        
        // cancel(true) also interrupts the worker thread; the task's loops test isCancelled and
        // its onPostExecute skips the row refresh once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinds if connected or a bind is still pending. Both flags are reset together.
        if (serviceBound || bindingRequested) {
            // unbindService is valid both after a connection and while a bind is still pending,
            // because bindService was called in either case.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Nulling these makes setTrackTitle and refreshPlaybackUi look the views up again after a
        // restart. With seekBar null, a queued progressRunnable returns without reposting, which
        // ends its one-second loop.
        trackTitleView = null;
        seekBar = null;

        
        
        // Collapses the refresh action and clears any deferred start, so a new menu after a
        // restart does not begin animating by itself.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        
        // Stops the timer so its runnable no longer toggles the time label of a destroyed screen.
        blinkTimer.stop();
        super.onDestroy();
    }

    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate; pendingAudioItem is only written when a
     * fetch is running, so its absence on restore means no fetch.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view; when the dialog is not
        // showing the key is left out and onCreate restores it as 0.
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

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", permissionKind);
        outState.putInt("PendingPermissionTrack", permissionTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);


	}
	
	
	/**
	 * Installs a list with only id, load mode and play modes in the manager before starting it,
	 * then sends the four resource array ids and the JSON file name with the EXPAND action. The
	 * finished list arrives as a PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING asks for it
	 * to be written to the same file.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41104_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio41104/playlist_351664_214224_41104";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // setPlaylist runs before startService, so the manager already holds this list when the
        // EXPAND request is handled.
        Audio41104_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41104_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41104_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41104_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41104_track_types);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41104_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
	
    /**
     * Attaches an adapter the first time and afterwards swaps the list inside the existing one,
     * then restores the scroll row and performs any pending auto-play. Returns at once when
     * onCreate has not yet set recyclerView.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }


        // The activity is passed three times, as context and as the two adapter listener
        // interfaces it implements.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio41104.this, Audio41104.this, Audio41104.this,
                    playlist, R.layout.audio_list_row_audio41104));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        
        // getPreferences is the activity's own private file, distinct from the PREFS_NAME file
        // holding shuffle and repeat. Example: if row 12 was the first fully visible one at the
        // last pause, the list scrolls to 12; with no stored value it scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Example: autoPlayIndex 3 with the service paused on another list plays track 3; paused
        // on this same list it plays nothing. In both cases the index is reset to -1 so the
        // request acts only once.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                shouldResumeList = false;
            }
            else if (shouldResumeList) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                shouldResumeList = false;
            }
        }
    }

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything is played
	 * or logged.
	 */
	@Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        
        playTrackAt(position);
        
        getEventName();
        getString(R.string.Audio41104_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41104");
    }

    
    /**
     * Selects the track in this list, then asks the service to play it. The item is read through
     * the adapter at the same position, and nothing is started when that item or the service is
     * missing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        AudioItem item = null;
        // Relies on recyclerView having been set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Resets the service's start position to 0 and turns off resume before sending the
                // play request with the chosen TRACK_INDEX.
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio41104.this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                startService(intent);
                // With trackTitleView null, the next refreshPlaybackUi fails its cached-view check
                // and rewrites the title from the service's now-playing text.
                trackTitleView = null;
                // If the connection has dropped, the same intent rebinds, and the connection
                // callback refreshes the UI; otherwise the UI is refreshed immediately.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shuffle and repeat live in this named file under the two keys below; getPreferences, used
     * for the list position, writes a different, activity-specific file.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
	
    
    /**
     * Applies the mode to the service and to this list, updates the icon, persists the enum name
     * and shows the toast when one is given; menu choices pass null and so show none.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes to disk before returning; the in-memory value that getRepeatMode
                // reads is already updated by then.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


	
    /**
     * The activity's list is reshuffled on SHUFFLE. The service's list gets the new mode too, but
     * is shuffled on its own only when hasSameItems reports that it differs from this list, or
     * when this list is null. SEQUENTIAL only changes the mode, without reordering either list.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        Playlist audioPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.hasSameItems(playlist)) {
                        audioPlaylist.shuffle();
                    }
                }
                else {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	/**
	 * The stored name is read with OFF as its default. Enum.valueOf either returns a constant or
	 * throws IllegalArgumentException for a name that matches none, so the fallback chain below
	 * runs only when getPrefs() gives null.
	 */
	private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }
	
	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default: a missing key yields
	 * SEQUENTIAL, and the fallback chain runs only when no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes listIndex and, when a list exists, its player state name and current index. Runs on
     * pause and before a manual refresh.
     */
    private void savePlaylistPosition() {


        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when the list is empty or no row is fully visible; 0 is
            // stored so the restore scrolls to the top.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;   
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", firstVisible);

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
     * The share action is pinned to the bar with its icon or removed entirely; the refresh action
     * exists only when needRefreshAction is set. addCommonMenuItems supplies the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A load or expansion started before the menu existed left this flag set, either in
            // this run or through the saved bundle, so the animation starts now that
            // refreshMenuItem has been found.
            if (startProgressWhenReady) {
                
                
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }
    
    /**
     * Runs each time the menu opens, so the checked entries always mirror the stored preferences,
     * even after a change made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on entry.
                int checkItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int checkItemId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = subMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled; false lets super.onOptionsItemSelected also see the item. The
     * shuffle cases act and still return false, and the repeat cases act only when a list exists,
     * otherwise falling through to super.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only ever shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Stores the scroll position first so the rebuilt list reopens at the same row;
            // expandPlaylist also starts the refresh animation.
            case R.id.refresh: {


                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio41104_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41104");
                Analytics.logEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio41104.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            // Prefers the service: its now-playing text, unless empty or equal to no_track,
            // wrapped in listening_to, plus a space and the item's source when it is a URL. This
            // branch is used whenever the service has a track, whichever list it belongs to.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached when there is no service or it has no track; the list's selected
                    // item is described by buildShareText instead.
                    trackTitle = buildShareText(playlist.getCurrentItem());
                }

                // Both sources may yield nothing, for example a track title equal to no_track on a
                // local file, so a generic listening_to text built from NowPlayingFormatter is
                // used.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, trackType));
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    
    /**
     * True only when both objects exist and isSamePlaylist matches this list with the service's;
     * playback UI updates and the button actions are gated on this check.
     */
    private boolean isPlayingOurPlaylist() {
        boolean isPlayingOurPlaylist = false;
        isPlayingOurPlaylist = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingOurPlaylist;
    }

    
    /**
     * The list shown and edited here; replaced by the manager's list on load or expansion, and by
     * the service's own object when onServiceConnected finds the same list there.
     */
    private Playlist playlist;
    private TrackInfoLoader infoTask;
	
	
    /**
     * Each entry's item id carries the row position and its group id the action, which
     * onContextItemSelected decodes. An unknown list or an invalid index returns before anything
     * is added, so no menu entries are produced.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // isValidIndex guards getItem, so the item below can only be null when the list holds a
        // null at a valid position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            
            menu.add(MENU_ITEM_TRACK_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            
        }
        else {
            
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        }
        
        
        
        
        // With the starting field values (ringtone, notification and alarm false, share true), the
        // share entry is the only one of these four that is added.
        if (ringtoneAllowed && hasTelephony()) {

            menu.add(MENU_ITEM_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        
        
        if (notificationAllowed) {

            menu.add(MENU_ITEM_NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        }
        
        
        if (alarmAllowed) {

            menu.add(MENU_ITEM_ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        }
        
        
        if (shareAllowed) {

            menu.add(MENU_ITEM_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // Remote files are downloaded to the audio cache (MENU_ITEM_PLAY_GROUP then plays it, MENU_ITEM_CACHE_GROUP only downloads),
        // cancelled while queued or downloading (MENU_ITEM_CANCEL_GROUP) and deleted from it once there (MENU_ITEM_DELETE_GROUP).
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
            // A saved copy offers delete; a queued or downloading one offers cancel; any other
            // state offers both download-and-play and download-only.
            if (cacheItem.saved) {
                menu.add(MENU_ITEM_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_ITEM_CANCEL_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(MENU_ITEM_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_ITEM_CACHE_GROUP, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
    
    /**
     * Decodes the group id into an action and the item id into the row, as set by
     * populateContextMenu. Every handled group returns true, even when missing data means nothing
     * was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // AdapterView.INVALID_POSITION is -1, which no row position uses, so such items belong to
        // some other menu and go to super.
        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch suited to the item, and loadTrackInfo later swaps the progress dialog for the
            // info dialog.
            case MENU_ITEM_TRACK_GROUP: {
                
                
                
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }
            // Without system-settings write access the write-settings dialog is shown first, and
            // onActivityResult continues to the storage permission. Example: row 7 as ringtone
            // stores kind 1 and track 7 before either step.
            case MENU_ITEM_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(MENU_ITEM_RINGTONE_GROUP, position);
                    }
                    else {
                        requestWriteSettings(MENU_ITEM_RINGTONE_GROUP, position);
                    }
                }
                return true;
            case MENU_ITEM_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(MENU_ITEM_NOTIFICATION_GROUP, position);
                    }
                    else {
                        requestWriteSettings(MENU_ITEM_NOTIFICATION_GROUP, position);
                    }
                }
                return true;
            case MENU_ITEM_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(MENU_ITEM_ALARM_GROUP, position);
                    }
                    else {
                        requestWriteSettings(MENU_ITEM_ALARM_GROUP, position);
                    }
                }
                return true;
            // Shares one row's text rather than the current track's, using the same
            // NowPlayingFormatter fallback as the options-menu share when buildShareText returns
            // nothing.
            case MENU_ITEM_SHARE_GROUP:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, trackType));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Downloads the file and plays it afterwards: a play intent for AudioService is
            // wrapped in a PendingIntent and given to the cache service, so playback starts only
            // when the download fires it. Live streams and items that are not downloadable are
            // skipped.
            case MENU_ITEM_PLAY_GROUP: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                        
                        
                        
                            // Every request takes a fresh request code. PendingIntents that differ
                            // only in extras count as the same one, so without FLAG_UPDATE_CURRENT a
                            // reused code would return the earlier intent, with its old track index
                            // and title. Both are immutable, as Android 12 and later require a
                            // mutability flag.
                            int requestCode = RequestCodes.next();
                            // FLAG_IMMUTABLE exists from API 23, so older releases receive no
                            // flags.
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                            Playlist theList = playlist;
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                    null, Audio41104.this, AudioService.class);
                            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (theList != null) {
                                serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                        theList.id);
                            }
                            // Also passes the manager's action prefix and a PendingIntent wrapping
                            // a load request for Audio41104_playlist.json; that PendingIntent
                            // takes its own request code from RequestCodes.next().
                            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio41104_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                            }

                            Intent preparingIntent = Audio41104_PlaylistManager.createLoadIntent(Audio41104.this,
                                    "Audio41104_playlist.json");
                            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), preparingIntent, flags));

                            // requestCode was drawn before the intents were built, so it differs
                            // from the load intent's code.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, flags);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise the same PendingIntent is sent in a DOWNLOAD intent
                                // with AUTOPLAY set to true.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.source, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                            audioItem.source);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);

                                }
                                
                                getEventName();
                                getString(R.string.Audio41104_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio41104");
                            } 
                            else {
                            
                            
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            }
            // Same checks as download-and-play but with no playback afterwards; the unbound
            // fallback sends AUTOPLAY false.
            case MENU_ITEM_CACHE_GROUP: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                        
                        
                        
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.source);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                        audioItem.source);
                                serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; when it is not bound nothing is done and
            // the menu still reports the item handled.
            case MENU_ITEM_CANCEL_GROUP: {
                AudioItem audioItem = null;
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.source);
                    }
                }
                return true;
            }
            case MENU_ITEM_PLAY_NOW_GROUP: {
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio41104_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41104");
                return true;
            }
            case MENU_ITEM_PLAY_SELECTED_GROUP: {
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio41104_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41104");
                return true;
            }
            // Deletes the cached copy through the bound service or, when unbound, through a DELETE
            // intent carrying the item's source.
            case MENU_ITEM_DELETE_GROUP: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.source);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                    audioItem.source);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            }
            // Pauses only when the row is the current track of the list the service is playing;
            // any other row is ignored.
            case MENU_ITEM_PAUSE_GROUP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio41104.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            }
            case MENU_ITEM_STOP_GROUP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio41104.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            }
            // Rewinds a track. For the service's current track it seeks to 0 and clears the cached
            // position; for any other row only the cached position is cleared, and only when the
            // cache service is bound. isCurrentTrack is reused as a changed flag, so the rows are
            // redrawn only when something was reset.
            case MENU_ITEM_PLAY_AT_START_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(position);
                    }

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                        }
                        isCurrentTrack = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                            isCurrentTrack = true;
                        }
                    }
                    
                    if (isCurrentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores kind and track so the asynchronous callbacks can finish the job. The kind, a menu
     * group id of 1 to 3, doubles as the permission request code so onRequestPermissionsResult can
     * tell which sound type was asked for.
     */
    private void requestWritePermission(final int kind, final int track) {
        permissionKind = kind;
        permissionTrack = track;

        // When storage permission is already granted, the sound is set at once and the pending
        // fields are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // A rationale dialog is shown first when the system says one is due; its OK requests
            // the permission, while Cancel, any other button or dismissal clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio41104.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionKind);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionKind = -1;
                                permissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionKind = -1;
                        permissionTrack = -1;
                    }
                });
                
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            }
        }
        else {
            // Example: kind 2 (notification group) maps to RingtoneManager.TYPE_NOTIFICATION for
            // the stored track.
            switch (kind) {
                case MENU_ITEM_RINGTONE_GROUP: {
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_ITEM_NOTIFICATION_GROUP: {
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_ITEM_ALARM_GROUP: {
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            permissionKind = -1;
            permissionTrack = -1;
        }
    }
    
    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back-press or outside-touch dismissal.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * Request codes 1 to 3 are the menu groups used by requestWritePermission; the track comes
     * from permissionTrack, which is saved in the bundle in case the screen was recreated
     * meanwhile. An empty result array, as for an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_RINGTONE_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_ITEM_NOTIFICATION_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ITEM_ALARM_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including codes passed on to super.
        permissionKind = -1;
        permissionTrack = -1;
    }

    /**
     * Explains the need, then on OK opens the system screen that grants system-settings write
     * access to this app's package; the outcome is checked in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int kind, final int track) {
        permissionKind = kind;
        permissionTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionKind = -1;
                        permissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionKind = -1;
                permissionTrack = -1;
            }
    });
    }

    /**
     * Before API 23 the write-settings permission was granted at install time, so no runtime check
     * exists and true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ends a fetch: clears the pending task and item, then on the main thread closes the progress
     * dialog, fills the info fields and shows the info dialog, whose onPrepareDialog copies the
     * fields into its views.
     */
    void loadTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingInfoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            // Posting moves the dialog work onto the handler's thread in case this is called from
            // a worker thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Compared by reference with StreamMetadata.empty(), the value onPrepareDialog
                    // passes when it skips the network fetch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "X" and song title "Y" give "X", two line
                        // separators, then "Y"; an empty song title leaves just "X".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus counts as online; the rest lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Logs Valid 7.html when the source differs from lastBadHtml and Invalid
                    // 7.html when it matches or is null.
                    if (isNewBadHtml(item.source)) {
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
     * A null URL returns false; otherwise true unless it equals lastBadHtml, which is volatile so
     * a value written by another thread is seen here.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }
    
    /**
     * Legacy managed dialogs: the platform calls this once per id and reuses the result until
     * removeDialog, then calls onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so updateTrackInfoLayout and
            // onSaveInstanceState can reach its children; OK and cancel both clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO: {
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
            }
            // The progress dialog is cancelable; cancelling stops the running fetch. removeDialog
            // discards it, so the next showDialog builds a new one and reaches onPrepareDialog
            // again.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // When no task is pending the cancel only dismisses the dialog and leaves
                        // it cached.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;

                            pendingAudioItem = null;
                            
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        
        return dialog;
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void resetTrackInfoViews() {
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
    void applyTrackInfoViews() {
        // Copies artist, album and year from the fields onto the item being fetched; description
        // and the shoutcast text stay only in the fields.
        if (pendingAudioItem != null) {
            pendingAudioItem.artist = trackInfoArtist;
            pendingAudioItem.album = trackInfoAlbum;
            pendingAudioItem.year = trackInfoYear;
        }
        pendingInfoTask = null;
        pendingAudioItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void updateTrackInfoLayout() {
        // Does nothing unless the dialog is marked showing and its view exists. Each of the five
        // sections shows its heading, rule and text when its field is non-empty and hides all
        // three with GONE otherwise, so empty sections take no space.
        if (showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A null or empty title shows the track_has_no_title text instead of a blank line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                }
                else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);                     
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);                        
                }
            }


            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);                     
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);                        
                }
            }


            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);                     
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);                        
                }
            }


            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);                     
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);                        
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);


                    // Restore the scroll position once the dialog has been laid out
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The saved scroll offset is reapplied inside the description branch, after
                    // its text is set and the view has been laid out.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }   
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);                        
                }
            }
        }
    }

    /**
     * For the info dialog this copies the fields into its views; for the progress dialog it starts
     * the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoLayout();
        }
        else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingAudioItem;
            if (item != null) {

                // Live streams whose URL equals lastBadHtml skip the network fetch and go straight
                // to loadTrackInfo with empty metadata, showing just title and description.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.source)) {
                        pendingAudioItem = item;

                        MetadataFetchTask.ResultListener listener = new Audio41104_TrackInfoResultListener(this, item);

                        MetadataFetchTask getMetadataTask = new MetadataFetchTask(listener);
                        pendingInfoTask = getMetadataTask;
                        getMetadataTask.execute(new String[]{item.source});
                    }
                    else {
                        // Runs synchronously here, so the progress dialog is removed by the posted
                        // runnable right after this prepare returns.
                        loadTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingAudioItem = item;
                    MetadataCallback listener = new Audio41104_TrackInfoMetadataCallback(this, item);

                    // Bundled assets are read through an AssetFileDescriptor; other sources go to
                    // FileInfoTask as plain strings.
                    if (item.isAsset()) {
                        AssetInfoTask getInfoTask = new AssetInfoTask(listener);
                        pendingInfoTask = getInfoTask;


                        try {
                            String fileName = item.source;
                            // Example: folder "audio" and source "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves the source unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, which leads to the clean-up below.
                            getInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } 
                        catch (IOException e) {
                            e.printStackTrace();

                            pendingInfoTask = null;
                            pendingAudioItem = null;

                            
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        
                                        Toast.makeText(Audio41104.this,
                                                getString(R.string.track_info_unknown_error, item.source),
                                                Toast.LENGTH_LONG).show();
                                        
                                        Analytics.logEvent("Audio", "Show Track Info", "Error (IOException)");
                                    }
                                });
                            } 
                        }
                    }
                    else {
                        // Non-asset, non-stream items pass their source to FileInfoTask; its
                        // listener later ends the fetch through this activity.
                        FileInfoTask getInfoTask = new FileInfoTask(listener);
                        pendingInfoTask = getInfoTask;
                        getInfoTask.execute(new String[]{item.source});
                    }
                }
            }
            else {
                
                
                // Posting defers the error handling until onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Audio41104_UnableToGetTrackInfoRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

	/**
	 * The grant is read with canWriteSettings rather than from resultCode. When it was granted and
	 * a request is still pending, the flow continues to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionKind != -1 && permissionTrack != -1) {
                    requestWritePermission(permissionKind, permissionTrack);
                }
            }
            else {
                permissionKind = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * device without a phone radio; a missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Needs mounted external storage. Checks the position and the item, refuses live streams and
     * refuses ringtones without telephony, then hands the item, the list's folder and the sound
     * type to SetRingtoneService, whose result comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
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
            final String typeName = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    
    /**
     * Maps the three RingtoneManager types to display text; every call here passes one of those
     * constants, and any other value throws.
     */
    private String getTypeLabel(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Example: title "T", album "A", shoutcast "C" gives "T (A, C)". Remote items add " " plus
     * the URI. With no title the URI alone is used. A non-empty result is wrapped in
     * listening_to; a null item yields empty text.
     */
    private String buildShareText(AudioItem item) {
        // The local names composer, lyricist and arranger hold item.album, item.year and
        // item.shoutcast. Example with album empty: title "T", year "Y", shoutcast "C" gives "T
        // (Y, C)".
        String audioText = "";
        
        if (item != null) {
            audioText = item.title;
            if (audioText != null && audioText.length() > 0) {
                String composer = item.album;
                String lyricist = item.year;
                String arranger = item.shoutcast;

                boolean hasComposer = (composer != null && composer.length() > 0);
                boolean hasLyricist = (lyricist != null && lyricist.length() > 0);
                boolean hasArranger = (arranger != null && arranger.length() > 0);

                // Parentheses are added only when at least one of the three parts is non-empty,
                // with ", " between consecutive parts in that fixed order.
                if (hasComposer || hasLyricist || hasArranger) {
                    audioText += " (";

                    if (hasComposer) {
                        audioText += composer;
                        if (hasLyricist) {
                            audioText += ", " + lyricist;
                        }
                        if (hasArranger) {
                            audioText += ", " + arranger;
                        }
                    }
                    else if (hasLyricist) {
                        audioText += lyricist;
                        if (hasArranger) {
                            audioText += ", " + arranger;
                        }
                    }
                    else if (hasArranger) {
                        audioText += arranger;
                    }

                    audioText += ")";
                }


                if (item.isUrl()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }
                    audioText += item.source;
                }
            }
            else {
                // With no title, the source itself becomes the text whether or not it is a URL; an
                // empty source leaves the text empty, and "" is returned.
                audioText = "";
                String filename = item.source;
                if (filename != null && filename.length() > 0) {
                    audioText = item.source;
                }
            }
        }

        return audioText.length() > 0 ? getString(R.string.listening_to, audioText) : "";
    }
    
    /**
     * One handler serves every control in the music bar, branching on view id; views without one
     * of these ids do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio41104.this,
                            audioService.getClass());
                    // The list's selected index is sent; it may be -1 when nothing is selected,
                    // the same value the share code treats as no current item. Without a list 0 is
                    // sent.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
                    getString(R.string.Audio41104_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41104");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio41104.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio41104.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.prev) {
                // When the service is playing this list, prev and next go to the service;
                // otherwise only the selection in this list moves and the rows are redrawn, with
                // no playback.
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio41104.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio41104.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between the two modes; each change shows a toast naming the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {

                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by
                // its own toast.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view while it exists; otherwise the request waits in
     * startProgressWhenReady until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {


        if (refreshMenuItem != null) {



            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else {

            // The menu item doesn't exist yet; start once the options menu is created
            startProgressWhenReady = true;
        }
    }
    
    private void stopRefreshAnimation() {


        if (refreshMenuItem != null) {



            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);


        }

        // Cleared in both cases so a deferred start cannot fire after the work it stood for has
        // already finished.
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the whole playback bar from the service's state. The seek bar is looked up on every
     * call because onStop nulls the field, and a layout without one leaves everything unchanged.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            
            // Only a service playing this list drives the bar; a service playing some other list
            // gets the idle, no-track state like a missing service.
            if (audioService != null && isPlayingOurPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is rewritten from the service when the view cache was dropped,
                    // when no status is known, or when the status is the no_track text; any other
                    // title already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position is known; the bar and label then show
                    // 0 and 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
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
                    
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms while the service keeps
                        // playing and stops once it does not.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                
                // A new listener is installed on every refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {


                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {


                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                        // fromUser is false for the code's own setProgress calls from broadcasts
                        // and progressRunnable, so only a drag by the user seeks; a drag while
                        // another list plays only changes the label.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                setPlayButtonVisible(audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar at 0, play button visible, both times at 0:00, the
                // no_track title, time label shown steadily, rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonVisible(false);
                
                setCurrentTime("0:00");

                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list, accepting a copy no older than the given age;
     * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.action.LOAD",
                null, this, Audio41104_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41104_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }
    
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.action.SAVE",
                null, this, Audio41104_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41104_playlist.json");
        
        // The manager is given this screen's list before the SAVE request is started.
        Audio41104_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    
    
    /**
     * Example: the service plays another list and isPlaying is true, yet the argument is forced to
     * false, so play is shown. Play and pause are never both visible when both buttons exist.
     */
    private void setPlayButtonVisible(boolean isPlaying) {
        
        if (isPlaying && isPlayingOurPlaylist()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
    
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    Resources res = getResources();
                    Drawable drawable = null;
                    if (res != null) {
                        drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                        button.setImageDrawable(drawable);
                    }
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE only changes the tint to the accent colour and keeps whichever drawable
                // is set; every other mode also resets the drawable.
                case SHUFFLE: {
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Resources res = getResources();
                    Drawable drawable = null;
                    if (res != null) {
                        drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                        button.setImageDrawable(drawable);
                    }
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF: {
                    Resources res = getResources();
                    Drawable drawable = null;
                    if (res != null) {
                        drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                        view.setImageDrawable(drawable);
                    }
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK uses the repeat_one drawable in the accent colour; ALL_TRACKS uses the
                // plain repeat drawable and, after the last filter applied, also the accent
                // colour; OFF and any other mode use the plain drawable in the secondary colour.
                case ONE_TRACK: {
                    Resources res = getResources();
                    Drawable drawable = null;
                    if (res != null) {
                        drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                        view.setImageDrawable(drawable);
                    }
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Resources res = getResources();
                    Drawable drawable = null;
                    if (res != null) {
                        drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                        view.setImageDrawable(drawable);
                    }
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Resources res = getResources();
                    Drawable drawable = null;
                    if (res != null) {
                        drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                        view.setImageDrawable(drawable);
                    }
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so quickly toggling shuffle or repeat replaces its text instead of
     * queuing several toasts.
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

    /**
     * Both time setters look their view up once and keep it; a layout without the view is silently
     * skipped.
     */
    private void setTotalTime(String text) {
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
    
    /**
     * statusText is recorded even when no title view exists, so the value saved in the bundle and
     * compared with no_track stays current.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the pause blink and makes the time label visible, so a blink stopped half-way cannot
     * leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers pass the playlist field itself, already replaced by the new list, so the
        // isIdenticalTo check compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing a different list is left alone entirely, neither state nor
                    // list being changed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise that item is searched in the new list, first as an item and
                    // then by source. Example: current source at 4 in the old list and 6 in the
                    // new one gives 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfSource(current.source);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index from the searches leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state onto the new list before the service receives
                // it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    
    
    
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * A LocalBroadcastManager delivers only within this process; every receiver of this screen is
     * registered through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Taken from the binder in onServiceConnected and kept after a disconnect; only onDestroy
     * clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set as soon as a bind is requested and cleared only in onStop, which therefore unbinds even
     * when no connection has completed.
     */
    private boolean bindingRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private Toast toast = null;

    
    /**
     * Group ids 1 to 3 also serve as permission request codes and as the kinds stored in
     * permissionKind.
     */
    private static final int MENU_ITEM_RINGTONE_GROUP = 1;
    private static final int MENU_ITEM_NOTIFICATION_GROUP = 2;
    private static final int MENU_ITEM_ALARM_GROUP = 3;
    private static final int MENU_ITEM_SHARE_GROUP = 4;
    private static final int MENU_ITEM_TRACK_GROUP = 6;

    
    /**
     * Download and playback groups use ids from 11 up, so they never collide with the sound and
     * share groups.
     */
    private static final int MENU_ITEM_PLAY_GROUP = 11;
    private static final int MENU_ITEM_CACHE_GROUP = 12;
    private static final int MENU_ITEM_CANCEL_GROUP = 13;
    private static final int MENU_ITEM_PLAY_NOW_GROUP = 14;
    private static final int MENU_ITEM_PLAY_SELECTED_GROUP = 15;
    private static final int MENU_ITEM_PAUSE_GROUP = 16;
    private static final int MENU_ITEM_STOP_GROUP = 17;
    private static final int MENU_ITEM_PLAY_AT_START_GROUP = 18;
    private static final int MENU_ITEM_DELETE_GROUP = 19;

    
    /**
     * Kept apart from the permission request codes 1 to 3, so onActivityResult and
     * onRequestPermissionsResult cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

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
    
    /**
     * Updates the playback bar from AudioService broadcasts. Every broadcast is ignored unless the
     * service is playing this screen's list, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!isPlayingOurPlaylist()) {
            return;
        }
        
        if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
            intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

            // The state name is converted with valueOf; rows are redrawn after any state change,
            // including ones the switch ignores.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Playing: {
                    refreshPlaybackUi();
                    setPlayButtonVisible(true);
                    stopTitleBlink();
                    break;
                }
                // While preparing, the pause button is shown and progress resets to 0:00 so the
                // previous track's time does not linger.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayButtonVisible(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }
                // A pause shows the play button and starts the time-label blink; stopTitleBlink
                // ends it on the next playing, preparing or stopped state.
                case Paused: {
                    setPlayButtonVisible(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                }
                case Stopped: {
                    
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    setPlayButtonVisible(false);
                    stopTitleBlink();

                    // Example: a stopped service with title "Track 1" blanks it; a title already
                    // equal to no_track is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle("");
                    }
                    break;
                }
                default:
                    break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else
        if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0 and is shown on both the bar and the current-time
            // label.
            if (seekBar != null) {
                int update = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                seekBar.setProgress(update);

                setCurrentTime(TimeFormatter.format(update));
            }
        }
        else
        if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // A missing or empty text shows the no_track string.
            String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
            
            if (text == null || text.length() == 0) {
                text = getString(R.string.no_track);
            }
            else {

                // While the service is stopped, a new non-empty text is shown as blank unless the
                // title currently reads no_track.
                if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
            }
            
            setTrackTitle(text);
        } 
        else
        if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
            // A null message leaves the title unchanged.
            String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
            if (message != null) {
                setTrackTitle(message);
            }
        }
        }
    }

    
    /**
     * Reconciles each row's cache entry with the files on disk and with what the service is
     * playing, off the main thread. owner must be set before execute, since it is used without a
     * null check. onPostExecute redraws the rows only when something changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio41104 owner;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever an entry's saved flag or state is changed, and returned boxed to
            // onPostExecute.
            boolean changed = false;
            
            Playlist currentList = owner.playlist;
            // Without a list or a bound cache service there is nothing to check, and false is
            // returned.
            if (currentList != null && owner.audioCacheService != null) {
                boolean saveEnabled = CacheSettings.isEnabled();
                boolean precacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When another list is playing, AudioItem.empty() is used as the current item,
                    // so isSameItem relates no row of this list to the service's track.
                    boolean playingOurPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem current = playingOurPlaylist? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.source;
                            boolean isCurrentTrack = item.isSameItem(current);

                            // Only entries the cache service reports as loaded are checked against
                            // disk.
                            if (owner.audioCacheService.isLoaded(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(filename);
                                // A saved entry whose file is gone, has no name, or exists while
                                // saving is disabled is marked unsaved. Example: with saving
                                // disabled every saved entry is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean isFoundLocally = saveEnabled && owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getPath(filename)).exists();
                                    if (!isFoundLocally) {
                                        owner.audioCacheService.setSaved(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes saved when its file is present
                                    // and otherwise returns to READY.
                                    boolean isFoundLocally = saveEnabled && owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getPath(filename)).exists();
                                    if (isFoundLocally) {
                                        owner.audioCacheService.setSaved(filename, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued downloadable items that are not
                                // live streams are downloaded now.
                                if (precacheEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    
                                    
                                    
                                        owner.audioCacheService.download(item.source);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // the service's current track is reset to STOPPED.
                                    if (!playingOurPlaylist || !isCurrentTrack) {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry is marked STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused.
                            if (playingOurPlaylist) {
                                if (isCurrentTrack) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            owner.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {

                    
                    // Without the audio service only the disk checks run; playback marks are left
                    // as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.source;
                            if (owner.audioCacheService.isLoaded(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(filename);
                                if (cacheItem.saved) {
                                    boolean isFoundLocally = saveEnabled && owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getPath(filename)).exists();
                                    if (!isFoundLocally) {
                                        owner.audioCacheService.setSaved(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFoundLocally = saveEnabled && owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getPath(filename)).exists();
                                    if (isFoundLocally) {
                                        owner.audioCacheService.setSaved(filename, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) { 
                AudioCacheService service = owner.audioCacheService;
            }
            
            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {

        }
        
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            // A task cancelled after finishing its loop still skips the redraw.
            if (!isCancelled() && changed) {

                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Receives the cache service from the binder's reference and then makes two calls:
     * setCurrentFile names audio_cache.dat and mergeAndDeleteCache is given Audio41104_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {


            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41104_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only cacheBound is cleared; audioCacheService keeps its last reference.
            cacheBound = false;

            infoTask = null;
        }
    };

    /**
     * Any cache broadcast redraws every row without looking at its action or extras.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded lists replace the shown one, get the
     * stored play modes and are handed to the service. A list that cannot be loaded is expanded
     * from the resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the list field is replaced: true when the service has no list
                // or holds the same list as the old one, and then the service is given the new
                // list below.
                boolean equal = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // A null result keeps the old list but still stops the refresh animation.
                Playlist loadedPlaylist = Audio41104_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back to the JSON file once the current play modes
                    // have been applied to it.
                    savePlaylistToFile();

                    if (equal) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

                // Runs whether or not a list was obtained, so the animation never outlives the
                // request.
                stopRefreshAnimation();
            }
            else
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                // No saved copy or one that is too old: expandPlaylist rebuilds the list from the
                // resource arrays and restarts the animation.
                expandPlaylist();
            }
            else
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that nothing is saved here, since the expand
                // request already asked for a save, and the playback bar is not refreshed.
                boolean equal = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio41104_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (equal) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }       
                }
    
                stopRefreshAnimation();
            }
            else
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the animation; saving and loading errors are
                // received and leave everything as it is.
                String statusStr = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Context-menu switches read by populateContextMenu and onContextItemSelected; here they are
     * assigned only at declaration.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Mirrors the shown title text; written by setTrackTitle, saved in the bundle, and compared
     * with the no_track string in several places.
     */
    private String statusText;
    private boolean shareMenuVisible = true;
    /**
     * The info dialog's inflated content; null until DIALOG_TRACK_INFO is first created.
     */
    private View trackInfoView;

    /**
     * Texts shown in the info dialog and saved across recreation; loadTrackInfo and the fetch
     * callbacks fill them before the dialog is prepared.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog cycle.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    
    /**
     * Set together with pendingInfoTask while a fetch runs and cleared together when it ends,
     * fails or is cancelled; only the item survives recreation.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask pendingInfoTask;
    /**
     * volatile, so a value written on another thread is visible where isNewBadHtml reads it.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no permission flow is pending; otherwise these hold the menu group and row position
     * of the sound request.
     */
    private int permissionKind = -1;
    private int permissionTrack = -1;

    /**
     * Records a refresh animation requested before refreshMenuItem existed; saved in the bundle
     * and honoured in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Phase of the blink. Example: a first tick with false hides the current-time label and flips
     * to true; the next tick shows it again.
     */
    private boolean titleBlinkVisible = false;
    private boolean needRefreshAction;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is shown or hidden with INVISIBLE so the layout does not shift while
            // blinking.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time label from the service once per second while playback continues.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            int currentPosition;
            
            // Without a service the loop ends without reposting.
            if (audioService == null) {

                return;
            }
            
            if (seekBar != null) {

                currentPosition = audioService.getCurrentPosition();
    
                // A -1 position is clamped to the bar's minimum by ProgressBar.setProgress, while
                // the label shows 0:00.
                seekBar.setProgress(currentPosition);
                
                if (currentPosition != -1) {
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    setCurrentTime("0:00");
                }
                
                // The repeat is posted on the seek bar view; after onStop nulls the field, the
                // next run finds it null and does not repost.
                if (audioService.isPlaying() == true) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * On connect the service is stored and the bar refreshed, the lists are reconciled, any
     * pending auto-play is run, and both mode icons are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            
            refreshPlaybackUi();
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // When the service holds the same, non-empty list, this screen adopts the service's
            // object so both work on one list; a null or empty service list receives this one
            // instead.
            if (playlist != null && audioService != null) {
                Playlist audioPlayList = audioService.getPlaylist();

                // A service holding a different non-empty list keeps it; this screen's list is
                // then left as it is.
                if (audioPlayList != null && audioPlayList.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlayList)) {
                        playlist = audioPlayList;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlayList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Same rule as in refreshPlaylistAdapter: play only when the service is stopped,
                // or paused on another list; the index is cleared either way.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    shouldResumeList = false;
                }
                else if (shouldResumeList) {
                    // This path starts track 0 without checking the service's state, unlike
                    // refreshPlaylistAdapter.
                    playTrackAt(0);
                    shouldResumeList = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // bindingRequested stays true, so onStart does not bind again, while onStop still
            // calls unbindService.
            serviceBound = false;
        }
    };

    /**
     * Set in onCreate from the default display's rotation; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * -1 means no auto-play. Set only on a fresh launch from the AutoPlayTrack extra and reset to
     * -1 after its single use.
     */
    private int autoPlayIndex = -1;
}
