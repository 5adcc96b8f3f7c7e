/*
 * Runs the audio player screen for this playlist. It shows the tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and listens for local
 * broadcasts from both services and from Audio239939_PlaylistManager. onCreate either builds the
 * playlist at once from bundled resource arrays or asks the playlist manager to load or expand a
 * saved JSON copy; PlaylistManagerReceiver then installs the result and reconciles it with the
 * service's list. onStart binds the services and registers the receivers, and onStop undoes each
 * of these, so the two must stay paired. Controls, options and context menu items become intents
 * or calls to the services; the seek bar, title and buttons follow service state through
 * updateControls and the broadcast handlers.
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

import java.io.File;
import java.io.IOException;

//
// Audio
//
public class Audio239939 extends AndromoActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener
{
    /**
     * Static, so one ActivityState object is shared by every instance of this screen and outlives
     * each of them; checkActivityState hands it to the base class with the tag "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    // data shared with services
    private TrackInfoLoader playbackHelper;
    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy. Until
     * the bind completes it is null, so the code that reads it tests for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection once the cache service is bound. CacheStateTask reads it from a
     * background thread. Where it is null, the download and delete menu actions fall back to
     * startService intents, while cancel does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState and
     * reapplied by refreshTrackInfoViews after recreation, and reset to 0 for each new info result
     * so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog. fillTrackInfo, the metadata callback in
     * onPrepareDialog and TrackInfoFallbackRunnable fill them, and they are saved in the instance
     * state, so a dialog recreated after rotation shows the same text without a new fetch.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when Track info is chosen and cleared when a
     * result, a cancel or onDestroy arrives. It is saved as a Parcelable, so after recreation
     * onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata, asset or file task. It is kept so that cancelling the progress dialog
     * and onDestroy can stop it with cancel(true).
     */
    TrackInfoTask currentTask;

    /**
     * Written by TrackInfoResultListener.onError for two error codes and read by isNewInvalidUrl.
     * A live stream whose URL equals it gets the dialog without a new fetch. It is kept across
     * recreation under the LastBad7Html key.
     */
    volatile String lastInvalidUrl;
    /**
     * Passed to NowPlayingFormatter.getTitle when the share text would otherwise be empty.
     */
    int currentTrackIndex = -1;

    /**
     * Its adapter is attached lazily by refreshList once a playlist exists, so getAdapter() can
     * return null before that; the code that notifies the adapter checks for this.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds one of the PERMISSION_REQUEST_* codes, and pendingPermissionTrack holds the list
     * index, while a ringtone request waits on a dialog, the system permission prompt or the
     * write-settings screen. Both are saved in the instance state and reset to -1 whenever a flow
     * finishes or is declined.
     */
    private int pendingPermissionKind = -1;
    private int pendingPermissionTrack = -1;

    // colors for the player controls
    private int controlsBackgroundColor;
    /**
     * Replaced by applyThemeColors with the toolbar theme's active color or the given title
     * background. It tints play, pause, prev, next, the time labels and the active shuffle and
     * repeat icons.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the inactive shuffle and repeat icons. applyThemeColors derives it from
     * accentColor.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Starts as null. It is built in onCreate, adopted from the service in onServiceConnected, or
     * replaced by the playlist manager's list in PlaylistManagerReceiver, so other code can hold a
     * stale reference after any of these swaps.
     */
    private Playlist playlist;
    /**
     * Looked up again in updateControls and nulled in onStop. While it is null, progressUpdater
     * and the POSITION_CHANGED handler leave the display alone.
     */
    private SeekBar seekBar;
    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The last text given to setTrackTitle. It is saved across recreation, and the handlers
     * compare it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * All four receivers are registered and unregistered through this manager, so only broadcasts
     * sent through LocalBroadcastManager in this process reach them; it delivers them on the main
     * thread.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // flags for whether menu features are enabled
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean shareIconVisible = true;
    private boolean canShare = true;

    /**
     * startProgressWhenReady holds a refresh-spinner request until the menu exists; serviceBound
     * and cacheBound track the two bindings; pendingAutoPlay asks for track 0 once both the
     * service and the list are ready; playlistExpandable marks a list that the playlist manager
     * must load or expand.
     */
    private boolean startProgressWhenReady, serviceBound = false, cacheBound, pendingAutoPlay, playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only for a configuration change,
     * and cleared again in the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Visibility that the blinker's next tick gives the current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Read from the AutoPlayTrack intent extra. It is consumed once, reset to -1 by
     * onServiceConnected or refreshList, whichever first sees both the service and the playlist.
     */
    private int autoPlayTrackIndex = -1;

    // UI components
    private View trackInfoView;
    /**
     * trackTitleView is nulled in onStop and playTrackAt, so the next setTrackTitle looks the view
     * up again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    /**
     * True while the info dialog is shown. OK or cancel clears it, and onCreate restores it to
     * decide whether to reload the playlist at once.
     */
    boolean showingTrackInfo;

    /**
     * Created when the activity is constructed, on the main thread, so the runnables that
     * showTrackInfo and onPrepareDialog post run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public final String[] getActivityClasses()
    {
        // The class names come from the activity_000_classes resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio239939_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // broadcastManager is set right after super.onCreate because updateControls and the
        // receivers rely on it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239939_activity_title);

        // The player controls live in a ViewStub. Inflating it before the lookups below is what
        // makes the play, pause, prev, next, stop, shuffle and repeat views findable; if inflation
        // returns null the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate() replaces the stub in the hierarchy, so this branch runs only the first
            // time; a second call would throw.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the remaining buttons need only a listener, and every click goes to
        // onClick, which tells them apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.stop);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler or onCreate throws here.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of itself when the adapter's contents
        // change, which happens on every broadcast that calls notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true when a track info dialog was showing or being fetched
        boolean trackInfoPending;
        // The keys mirror onSaveInstanceState. trackInfoPending becomes true when the dialog was
        // open or a fetch was running, and that forces an immediate playlist reload below.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key is absent, since onSaveInstanceState writes
            // it only while a fetch is pending.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored title to the view at once, before the service rebinds.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the "no permission flow in progress" value used throughout.
            pendingPermissionKind = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        else
        {
            trackInfoPending = false;
        }

        // AutoPlayTrack is an index into the playlist; -1 means no auto-play.
        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            this.autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every creation, so auto-play from a previous instance does not carry over.
        this.pendingAutoPlay = false;

        // When the playlist manager is idle, the screen either starts a load of the saved list or
        // builds the bundled list at once. When the manager is already loading or expanding, this
        // instance waits for its broadcast instead of starting a second request.
        if (!Audio239939_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The list is expandable when the track types and files arrays require the manager;
            // otherwise the arrays are turned into a playlist right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239939_track_types, R.array.Audio239939_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh menu item, which re-runs the expansion.
                needRefreshAction = true;
                // reload at once when restoring a track info dialog, otherwise accept a day-old playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // make bundled playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so a bundled build and an expanded build of
                // this list carry one id.
                expander.id = "Audio239939/playlist_351664_214224_239939";
                // addTracks returns the expander it fills, so the result is reassigned. The four
                // arrays are read in parallel, one entry per track.
                expander = expander.addTracks(this, R.array.Audio239939_track_files,
                                      R.array.Audio239939_track_titles,
                                      R.array.Audio239939_track_descriptions,
                                      R.array.Audio239939_track_types);

                // Shuffle and repeat come from preferences through getPlaybackMode and
                // getRepeatMode, so the new list starts in the modes the user last chose.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();

                // Attaches the adapter now. The service is normally not yet bound during onCreate,
                // so auto-play waits for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // Only on a fresh start; after recreation the saved flags are trusted.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239939_track_types, R.array.Audio239939_track_files);
            }

            // expandRefreshAction runs before the menu exists, so it only sets
            // startProgressWhenReady; onCreateOptionsMenu applies it.
            if (Audio239939_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; refreshAds repeats the same call.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Only the rotation is read from the display; it is stored in the rotation field.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * With -1, the accent is the toolbar theme's active color, or the default if the theme
     * attribute doesn't resolve; any other value is used as the accent directly. The secondary
     * color is the theme's inactive color derived from the accent, or the accent itself without a
     * theme. Both are then applied to the controls; later, updateShuffleIcon and updateRepeatIcon
     * re-tint the two indicators by mode.
     */
    private void applyThemeColors(int titleBackground)
    {
        // -1 is the "use theme" value; applyColors and onCreate pass it when no title color is
        // given.
        if (titleBackground == -1)
        {
            int style = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (style != 0)
            {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, style));
            }
        }
        else
        {
            accentColor = titleBackground;
        }

        // Without a toolbar theme the inactive indicators get the same tint as the active
        // controls.
        secondaryColor = accentColor;
        // The theme is looked up again because the branch above may have skipped it.
        int style = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (style != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, style), accentColor);
        }

        // set ImageView drawables to use new colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Each view is optional, so a controls layout without some of them still gets the others
        // tinted.
        if (imageView != null)
        {
            // SRC_IN keeps the drawable's alpha and replaces its color, so the icon shape stays
            // and only the tint changes.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // set text color to the matching accent color.
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the secondary color here; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyColors(int controlsBackgroundColor, int titleBackground)
    {
        // -1 leaves the controls background as it is.
        if (controlsBackgroundColor != -1)
        {
            this.controlsBackgroundColor = controlsBackgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        // Re-tints the controls with the title background as accent, or from the theme when it is
        // -1.
        applyThemeColors(titleBackground);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start, so a change made in preferences elsewhere takes effect when the
        // screen returns.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // serviceStarting keeps a second bindService from being issued while a bind is still
        // pending; onStop unbinds when either flag is set.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // bindService does not call onStartCommand, so this action and extra reach the service
            // only through the Intent passed to onBind.
            Intent startServiceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, Audio239939.this, AudioService.class);
            startServiceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so one registration exists per onStart and onStop pair.
        if (audioServiceReceiver == null)
        {
            // The five actions are those the audio service sends; AudioServiceReceiver drops them
            // all when the service isn't playing this screen's playlist.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // The playlist manager's actions carry this screen's name, so broadcasts about another
            // screen's playlist don't match this filter.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound)
        {
            // The same intent is used for start and bind, so the service gets the START action and
            // stays running after this screen unbinds.
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound holds the result of bindService; when binding fails it stays false and
            // onStop skips the unbind.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Usually runs before either service connects, so it shows the disabled state;
        // onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only lists handled by the manager need re-checking after the screen comes back from
        // being stopped.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // see if the playlist is now in saved state, or already expanded
            PlaylistStatus status = Audio239939_PlaylistManager.getStatus(this);
            // EXPANDED sends a new EXPAND request through expandPlaylist; SAVED reloads the saved
            // list with a maximum age of 86400000 ms, that is 24 × 60 × 60 × 1000, one day. Any
            // other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving in onPause stores the scroll position and current track each time the screen
        // leaves the foreground, before onStop or destruction.
        savePreferences();

        // A configuration change has already been recorded by
        // onRetainCustomNonConfigurationInstance before this point, so the flag is reset for the
        // next cycle.
        retainingConfig = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        // The same layout and placement as in onCreate.
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // save playlist changes when user leaves
        if (playlistExpandable
            && !Audio239939_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager reports saving or expanding, because savePlaylist replaces
            // the manager's current playlist through setCurrentPlaylist.
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // cancel(true) interrupts the background pass; its loop also checks isCancelled, so it
            // stops early.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the bind is still pending. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregistered here, so broadcasts sent while the screen is stopped are not handled;
        // onStart and onServiceConnected refresh the display from service state instead.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next use looks the views up again; a null seekBar also stops
        // progressUpdater from re-posting itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady; onCreate or onRestart requests
        // it again when an expansion is still running.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) stops the info fetch so its callback no longer reaches this instance.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        // pendingItem was saved in onSaveInstanceState already if a new instance needs it.
        pendingItem = null;

        audioService = null;

        // Stops the blink timer so its runnable no longer toggles the time label.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change, not left.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, because onCreate takes the presence of this key
        // as the signal to restart one.
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saved so a recreated instance doesn't fetch again from a URL already known to fail.
        outState.putString("LastBad7Html", lastInvalidUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo
                && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All info texts are saved, even when no dialog is open, so an info dialog restored later
        // reuses them.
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
        outState.putInt("PendingPermissionType", pendingPermissionKind);
        outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receives the audio service binder. It adopts or hands over the playlist, refreshes the
     * controls and performs any pending auto-play, which is why auto-play requests wait for this
     * callback.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException; the
            // service object is read through serviceReference.get().
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            // From here on the onStop cleanup unbinds, and isPlayingPlaylist can become true.
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons from the service now that it is
            // reachable.
            updateControls();

            // A service paused on this screen's list gets the blinking time label it would have
            // had if this screen had seen the pause.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // If the service holds a non-empty list with the same identity, its copy is adopted,
            // so the current index and play state the service keeps show here. If it holds
            // nothing, it gets this screen's list. A different non-empty list is left alone, and
            // both lists stay as they are.
            if (playlist != null
                    && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null
                        && serviceList.size() != 0)
                {
                    // Adopting the service's object means later changes made here, such as the
                    // current index, also change the list the service plays.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // adopt the service's copy of the same playlist
                        playlist = serviceList;
                        // startPosition 0 with resume off is set at each point where a list is
                        // handed over or adopted, as in playTrackAt and syncPlaylist.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // The adapter is given the adopted list so that its rows and current-track
                        // marker follow the service's copy.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // the service has no playlist yet, so give it the activity's playlist
                    audioService.setPlaylist(playlist);
                    // Gives the freshly handed-over list the same start-position reset as the
                    // adopted case.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Auto-play starts only when the service is stopped, or paused on a different
                // list; a playing service, or one paused on this list, keeps its track. The index
                // is consumed either way, so it fires at most once.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        // For example, with AutoPlayTrack 4 and a stopped service, track 4 starts;
                        // with the service paused on this same list, nothing starts.
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // With no explicit index, a pending auto-play starts from the first track.
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators follow the saved preferences, not the adopted list's modes.
            updateShuffleIcon(getPlaybackMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Called only when the service process dies unexpectedly; audioService is left as it
            // is.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder; the cache service is also started in onStart, so it keeps
     * downloading after this screen unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The same ServiceBinder contract as playerConnection.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            cacheBound = true;

            // Selects audio_cache.dat as the cache file, then passes the screen-specific file
            // Audio239939_cache.dat to mergeAndDeleteCache; the order keeps the merge target set
            // before the merge.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio239939_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Marks the binding gone, so onStop skips unbindService.
            cacheBound = false;
            playbackHelper = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the label's visibility. startTimeBlink stops the timer and forces
            // the label visible, so resuming playback leaves it shown.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings the cache service's records in line with the files on disk and with what the player
     * is doing, on a background thread, then redraws the rows once if anything changed. It reads
     * the activity's fields through activity, which must be set before execute.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio239939 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground. The rows are redrawn only when it is
            // true and the task wasn't cancelled.
            Boolean updateUI = (Boolean) result;
            // make sure to redraw all childViews
            if (!isCancelled()
                && updateUI.booleanValue()
                && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] units)
        {
            // The pass does nothing unless both a playlist and a bound cache service exist.
            Playlist currentPlaylist = activity.playlist;
            boolean updateUI = false;

            if (currentPlaylist != null
                    && activity.audioCacheService != null)
            {
                // Both settings are read once per pass, so a change in the middle of a pass takes
                // effect on the next one.
                boolean useCache = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // isCurrentItem is acted on only when isPlayingPlaylist is true. Otherwise
                    // currentItem is AudioItem.empty().
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Walks every row; items the cache service has no record of are skipped.
                    int count = activity.playlist.size();
                    // Checking isCancelled in the loop condition lets onStop's cancel end a long
                    // pass early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String path = audioItem.source;
                            // Compared with the service's current item, or with AudioItem.empty()
                            // when the service plays another list.
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);

                            // Only items the cache service has loaded a record for are reconciled.
                            if (activity.audioCacheService.isLoaded(path))
                            {
                                CacheItem item = activity.audioCacheService.getItem(path);

                                // A saved item whose file is gone, or saved while caching is off,
                                // loses its saved flag. A finished download becomes saved only
                                // when caching is on and the file exists; otherwise it goes back
                                // to READY.
                                if (item.saved)
                                {
                                    // remove the cached flag if caching was disabled or the file is missing
                                    if (!(useCache && activity.cacheFileExists(path)))
                                    {
                                        activity.audioCacheService.setSaved(path, false);
                                        updateUI = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes cached if its file is present;
                                    // otherwise its state goes back to READY.
                                    if (useCache && activity.cacheFileExists(path))
                                    {
                                        activity.audioCacheService.setSaved(path, true);
                                    }
                                    else
                                    {
                                        // remove downloaded status for an item with no cache available
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.READY);
                                    }
                                    updateUI = true;
                                }

                                // With auto-download on, a QUEUED item that is downloadable and
                                // not a live stream starts downloading. A PLAYING or STREAMING
                                // mark on an item the player isn't playing becomes STOPPED, so at
                                // most the current track shows as playing.
                                CacheItem.CacheState cacheState = item.state;
                                if (autoDownload
                                        && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.source);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem))
                                {
                                    // turn off playing status if the player is not playing this item
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            // update the cache item if the audio service is playing it
                            if (isPlayingPlaylist
                                    && isCurrentItem)
                            {
                                // The current track's status follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; other player states
                                // leave the status unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the saved and downloaded checks run; playback
                    // marks and auto-download are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String path = audioItem.source;

                            if (activity.audioCacheService.isLoaded(path))
                            {
                                CacheItem item = activity.audioCacheService.getItem(path);

                                if (item.saved)
                                {
                                    if (!(useCache && activity.cacheFileExists(path)))
                                    {
                                        activity.audioCacheService.setSaved(path, false);
                                        updateUI = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (useCache && activity.cacheFileExists(path))
                                    {
                                        activity.audioCacheService.setSaved(path, true);
                                    }
                                    else
                                    {
                                        // remove downloaded status for an item with no cache available
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.READY);
                                    }
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed for the untyped AsyncTask; onPostExecute unboxes it.
            return new Boolean(updateUI);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * While the service plays, this re-posts itself every 1000 ms on the seek bar's queue. The
     * chain ends as soon as the service isn't playing or seekBar has been nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none; setProgress clamps it to the
                    // bar's minimum, and the label shows 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Only a playing service continues the chain; paused or stopped leaves the
                    // last position shown.
                    if (audioService.isPlaying())
                    {
                        // Update the progress bar after every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Handles the audio service's state, position, title and error broadcasts. Every broadcast is
     * ignored unless the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action decides which branch runs; an unknown action does nothing.
            final String action = intent.getAction();

            // ignore broadcasts sent by a service playing a different playlist
            if (!isPlayingPlaylist())
            {
                return;
            }

            // STATE_CHANGED updates the buttons, time label and blinking for the new state, then
            // redraws the rows.
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateJson = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");

                // The extra must hold the exact name of a PlaybackState constant; valueOf throws
                // on null or on any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateJson);

                switch(state)
                {
                    // Preparing shows the service's now-playing text, the pause button, a steady
                    // time label and a zero position.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // seekBar may have been nulled in onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                    {
                        // Only Stopped re-finds the seek bar; the other states use the field as it
                        // is.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        // stop clears the track title
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs the full updateControls, which also sets the bar maximum from
                    // the duration and restarts the progress chain.
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);

                        startTimeBlink();
                        break;
                    }
                    // Paused starts the blink timer; the Preparing, Stopped and Playing states
                    // stop it through startTimeBlink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws all rows, so each row's state marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in the same unit as the bar maximum, which updateControls takes
                // from getDuration.
                if (seekBar != null)
                {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track placeholder. A non-empty text is
                // blanked when the service is stopped and the title isn't already the placeholder,
                // so a stopped player shows an empty title rather than a stale track name.
                String value = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (value != null
                    && value.length() != 0)
                {
                    if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        value = "";
                    }
                }
                else
                {
                    value = getString(R.string.no_track);
                }
                setTrackTitle(value);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any of the four cache broadcasts redraws every row, since a row shows its track's cache
     * state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The adapter is absent until refreshList has run, hence the check.
            if (recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's results. A load or expansion installs the manager's list with
     * the current modes and syncs it into the service; a failed load triggers an expansion; only
     * an expand error changes the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old list, before it is replaced: the service gets the new
                // list only when it holds no list or the same list. When there is no service, or
                // it plays another list, it is left alone.
                boolean serviceListBound = true;
                if (Audio239939.this.audioService == null
                    || Audio239939.this.audioService.getPlaylist() != null
                        && !Audio239939.this.audioService.getPlaylist().isSamePlaylist(Audio239939.this.playlist))
                {
                    serviceListBound = false;
                }

                // The modes are read from preferences before the swap, so the loaded list keeps
                // what the user chose, not what was saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackMode = getPlaybackMode();

                // The manager hands over the loaded list through its static current playlist; null
                // means nothing is installed.
                Playlist recycledList = Audio239939_PlaylistManager.getCurrentPlaylist();
                if (recycledList != null)
                {
                    Audio239939.this.playlist = recycledList;

                    // keep the current repeat and shuffle modes
                    Audio239939.this.playlist.repeatMode = repeatMode;
                    Audio239939.this.playlist.shuffleMode = playbackMode;

                    // Runs before refreshList, so the current index taken from the service is in
                    // place when the rows are drawn.
                    syncPlaylist(Audio239939.this.playlist);
                    refreshList();
                    updateShuffleIcon(getPlaybackMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back at once, carrying the modes just applied.
                    savePlaylist();

                    // After syncPlaylist this sets the same list again, so the start position ends
                    // at 0 either way.
                    if (serviceListBound)
                    {
                        Audio239939.this.audioService.setPlaylist(Audio239939.this.playlist);
                        Audio239939.this.audioService.startPosition = 0;
                    }

                    // The controls are refreshed only when a list was installed.
                    updateControls();

                    if (audioService != null
                        && isPlayingPlaylist()
                        && audioService.getPlayerState() == AudioService.PlaybackState.Paused
                        && blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand the playlist when it's missing from disk or not yet initialized
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same steps as PLAYLIST_LOADED without the save: the expand request asked the
                // manager to save after expanding.
                boolean serviceListBound = true;
                if (Audio239939.this.audioService == null
                    || Audio239939.this.audioService.getPlaylist() != null
                        && !Audio239939.this.audioService.getPlaylist().isSamePlaylist(Audio239939.this.playlist))
                {
                    serviceListBound = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackMode = getPlaybackMode();

                // With no list from the manager, the old list stays, but the spinner is still
                // collapsed below.
                Playlist recycledList = Audio239939_PlaylistManager.getCurrentPlaylist();
                if (recycledList != null)
                {
                    Audio239939.this.playlist = recycledList;

                    // keep the current repeat and shuffle modes
                    Audio239939.this.playlist.repeatMode = repeatMode;
                    Audio239939.this.playlist.shuffleMode = playbackMode;

                    syncPlaylist(Audio239939.this.playlist);
                    refreshList();
                    updateShuffleIcon(getPlaybackMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceListBound)
                    {
                        Audio239939.this.audioService.setPlaylist(Audio239939.this.playlist);
                        Audio239939.this.audioService.startPosition = 0;
                    }
                }
                // Collapses the spinner whether or not a list arrived, which ends the refresh
                // started by expandPlaylist.
                collapseRefreshAction();
            }
            else if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // only an expand failure has a visible effect
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                // The status extra says which manager operation failed; a missing extra does
                // nothing.
                if (status != null)
                {
                    // valueOf throws on text that isn't a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch(playlistStatus)
                    {
                        // Save and load failures return without any visible effect.
                        case ERROR_SAVING:
                        {
                            return;
                        }
                        case ERROR_LOADING:
                        {
                            return;
                        }
                        // A failed expansion only collapses the spinner; the previous list stays.
                        case ERROR_EXPANDING:
                        {
                            collapseRefreshAction();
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

        /**
         * Gives the service the new list when the service plays the same playlist. If its current
         * item is found in the new list, the index moves to it, so playback continues on the same
         * track after a reload.
         */
        private void syncPlaylist(Playlist newList)
        {
            if (audioService != null
                    && newList != null)
            {
                // When the service holds no list, the index and state steps are skipped and the
                // new list is simply handed over.
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null)
                {
                    Playlist.validate();
                    // Both callers set Audio239939.this.playlist to newList before calling, so
                    // this compares the service's list with the new list itself.
                    if (!playlist.isIdenticalTo(Audio239939.this.playlist))
                    {
                        // A service playing another playlist keeps its list: the return skips the
                        // hand-over below.
                        if (!playlist.isSamePlaylist(newList))
                        {
                            return;
                        }

                        // get current index from the service's list
                        int currentIndex = playlist.getCurrentIndex();

                        // The service list's index is kept only when it still points at the item
                        // the service plays. Otherwise the item is searched in the new list, first
                        // as an item, then by source. For example, if index 3 holds X but Y is
                        // playing, and Y sits at 5 in the new list, then 5 is used.
                        if (currentIndex == -1
                                || !AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem()))
                        {
                            // A null current item gives -1, and newList keeps its own index.
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null)
                            {
                                // find the current item in the new playlist, by item or by URL
                                currentIndex = newList.indexOf(currentItem);
                                if (currentIndex == -1)
                                {
                                    // The source lookup finds the track even when the new list
                                    // holds a different object for the same URL.
                                    currentIndex = newList.indexOfSource(currentItem.source);
                                }
                            }
                            else
                            {
                                currentIndex = -1;
                            }
                        }

                        // -1 or an index past the end leaves newList's own index in place.
                        if (newList.isValidIndex(currentIndex))
                        {
                            // set the index for the current track on the new playlist
                            newList.setCurrentIndex(currentIndex);
                        }
                    }

                    // also set the play state for the current track
                    newList.playerState = audioService.getPlayerState();
                }

                // Any list that gets here replaces the service's list, and the start position is
                // reset to 0.
                audioService.setPlaylist(newList);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Hands the playlist manager an empty list carrying this screen's id and modes, starts an
     * EXPAND request with the resource ids of the four track arrays, and shows the refresh
     * spinner. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // The application context is used, so the request isn't tied to this activity instance.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239939_PlaylistManager.class);

        // Built with the same id, load mode and owner as the bundled list in onCreate, so identity
        // checks treat both as one playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239939/playlist_351664_214224_239939";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // hand the playlist to the PlaylistManager for expanding
        Audio239939_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids are passed, not the arrays, so the manager reads the arrays itself.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239939_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239939_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239939_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239939_track_types);

        // The same file name as loadPlaylist and savePlaylist, so the expanded list is what a
        // later load reads.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239939_playlist.json");

        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // doesn't save.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The request runs in the manager service; this method returns at once.
        startService(intent);

        // Before the menu exists, this only sets startProgressWhenReady.
        expandRefreshAction();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, and runs a pending auto-play
     * when the service is already bound. Without the service, the auto-play request stays for
     * onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the scroll state is
        // kept.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239939));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list position from preferences
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex is written by savePreferences; 0 is the default on first use.
            int trackPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(trackPosition);
            }
        }

        // Both the list and the service are needed; otherwise the pending auto-play is left for
        // onServiceConnected.
        if (playlist != null
                && audioService != null)
        {
            // The same rule as onServiceConnected: start only when the service is stopped, or
            // paused on a different list.
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || audioService.isPaused() && !playlistsMatch)
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is consumed even if the service was busy, so it is never applied
                // twice.
                autoPlayTrackIndex = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || audioService.isPaused() && !playlistsMatch)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Nothing is pending, so there is nothing to clear.
                return;
            }

            // Cleared only on the two auto-play paths, after the service was consulted.
            pendingAutoPlay = false;
        }

    }

    /**
     * Called by the adapter when a row is tapped.
     */
    @Override
    public final void onTrackSelected(int listIndex)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (listIndex < 0)
        {
            return;
        }

        playTrackAt(listIndex);

        // Logged whether or not the service was bound and playback actually started.
        Analytics.logEvent("Audio", "Play", "Audio239939");
    }

    /**
     * Makes listIndex current, gives the service this list with a fresh start, and sends a play
     * intent for the index. If the service isn't bound, it binds with the same intent and returns;
     * onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(int listIndex)
    {
        if (playlist != null)
        {
            // Sets the index even when no play intent follows, so the row marker still moves.
            playlist.setCurrentIndex(listIndex);
        }

        // The item is taken from the adapter, so nothing is sent before the adapter exists or when
        // the index has no item.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(listIndex) : null;

        if (audioItem != null
            && audioService != null)
        {
            // The service gets this list before the play intent, so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // The action and class come from the running service object, so the intent reaches the
            // same service implementation.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio239939.this, audioService.getClass());
            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", listIndex);

            startService(serviceIntent);

            // Forces setTrackTitle to look the title view up again on its next call.
            trackTitleView = null;

            // bindService with BIND_AUTO_CREATE creates the service if needed; serviceStarting
            // keeps onStart from binding a second time.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Only reached when bound; otherwise onServiceConnected does this.
            updateControls();
        }
    }

    /**
     * A named preferences file, so every activity using this name shares the repeat and shuffle
     * modes. The scroll position uses the activity-private getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        // Keys REPEAT_MODE and PLAYLIST_MODE hold enum constant names.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the icon, stores it, and shows the
     * message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusFeedbackMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new mode at once.
                editor.commit();
            }
        }

        if (statusFeedbackMessage != null
                && statusFeedbackMessage.length() > 0)
        {
            showToast(statusFeedbackMessage);
        }
    }

    /**
     * Applies the mode to the local list and the service's list, stores it, and shows the message
     * when one is given. Choosing SHUFFLE reshuffles the local list.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String statusFeedbackMessage)
    {

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Each switch to SHUFFLE reshuffles, even when the mode was already SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service's list can be a separate object from the local one, so it gets the mode too.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its items differ from the local list,
                // so a list that still matches isn't shuffled a second time; with no local list it
                // is always shuffled.
                boolean shouldShuffle = (playlist != null) ? !serviceList.hasSameItems(playlist) : true;
                if (shouldShuffle)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusFeedbackMessage != null
                && statusFeedbackMessage.length() > 0)
        {
            showToast(statusFeedbackMessage);
        }
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF. The fallbacks to the list, the
     * service, then OFF apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            // Stored as the enum name; valueOf throws IllegalArgumentException if the stored text
            // isn't a RepeatMode name.
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String textValue = preferences.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(textValue);
        }

        // Reached only when preferences were unavailable, as valueOf never returns null.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String textValue = preferences.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(textValue);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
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
     * Stores the first fully visible row for refreshList, plus the list's play state and current
     * index.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, for example an empty list or
            // one taller row; it is stored as 0.
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                findFirstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null)
                    {
                        // The player state is stored by its enum name.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu. The share item is shown as an icon or removed, and the refresh item
     * is kept only when needRefreshAction is set. A spinner request made before the menu existed
     * is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shown as an action with an icon, or removed when shareIconVisible is false.
        if (shareIconVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so expandRefreshAction before this point just records
        // startProgressWhenReady.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays an expand requested while the menu didn't exist, for example from onCreate.
            if (startProgressWhenReady)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its common items; its result is this method's result.
        return super.addCommonMenuItems(menuInflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat items always reflect the
     * stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int viewId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedMenuItem = shuffleSubMenu.findItem(viewId);
                if (checkedMenuItem != null)
                {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int viewId = R.id.repeat_mode_off;
                // OFF maps to the off item, ONE_TRACK to single and ALL_TRACKS to all; any other
                // value keeps the off item.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        viewId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        viewId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        viewId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedMenuItem = repeatSubMenu.findItem(viewId);
                if (checkedMenuItem != null)
                {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items it handles; the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio239939.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.share:
            {
                // The share text is chosen in this order: the service's now-playing text and
                // shareable URL when a track is prepared; then the playlist's current item; then a
                // title from NowPlayingFormatter.
                String shareText = "";

                // With a prepared track, the share text is "listening to" plus the title, unless
                // the title is empty or the placeholder, followed by the source when the item is a
                // URL.
                if (audioService != null
                    && audioService.hasTrack())
                {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null
                        && playingTitle.length() > 0
                        && !playingTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, playingTitle);
                    }

                    // The URL is appended after a space when a title is present, or stands alone.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                        && audioItem.isUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.source;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1)
                {
                    // Without a prepared track, the playlist's current item is described by
                    // describeItem.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // An empty result falls back to the formatter's title for currentTrackIndex.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            // Sends the service's stop action; without a service it does nothing.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio239939.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_off:
            {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist; without one the item goes to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Saves the scroll position first, then starts a new expansion; the spinner shows
            // until PLAYLIST_EXPANDED or ERROR arrives.
            case R.id.refresh:
            {
                // Stores the scroll position so the rebuilt list opens where the user was.
                savePreferences();

                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio239939");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    // whether the audio service is playing this activity's playlist
    private boolean isPlayingPlaylist()
    {
        // True only when the service's list has the same identity as this screen's, by
        // isSamePlaylist.
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each entry uses the list index as item id and an action group, which onContextItemSelected
     * reads back. The entries shown depend on the feature flags and on the track's cache state.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int listIndex)
    {
        // An invalid index adds no entries at all.
        if (playlist != null
                && playlist.isValidIndex(listIndex))
        {

            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; a null item keeps the generic
                // header.
                contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a device that can place calls; notification and alarm sounds
            // don't.
            if (canSetRingtone
                && hasTelephony())
            {
                contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Share is added whenever canShare is set, with or without an item; the handler
            // reports a missing item.
            if (canShare)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (then played, or only downloaded),
            // cancelled while queued or downloading and deleted from it once there.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
                // Without a bound cache service, CacheItem.empty() decides which download entries
                // appear.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
                if (cacheItem.saved)
                {
                    contextMenu.add(CONTEXT_MENU_GROUP_DELETE_CACHE, listIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    contextMenu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, listIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, listIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD, listIndex, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Group ids select the action in onContextItemSelected, and the item id carries the row index.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Dispatches on the group id, using the item id as the row index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // -1 goes straight to the base class.
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Stores the item in pendingItem and opens the progress dialog; onPrepareDialog
                // then starts the fetch for that item.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it during that call.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // A ringtone change first needs write-settings permission on newer systems, then
                // storage permission; checkWriteSettingsPermission comes back through
                // onActivityResult into checkRingtonePermission.
                case CONTEXT_MENU_GROUP_RINGTONE:
                {
                    if (canSetRingtone)
                    {
                        // canWriteSettings is true below API 23, so older systems go straight to
                        // the storage check.
                        if (canWriteSettings())
                        {
                            checkRingtonePermission(PERMISSION_REQUEST_RINGTONE, selectedIndex);
                        }
                        else
                        {
                            checkWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, selectedIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                {
                    if (canSetNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            checkRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, selectedIndex);
                        }
                        else
                        {
                            checkWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, selectedIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                {
                    if (canSetAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            checkRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, selectedIndex);
                        }
                        else
                        {
                            checkWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, selectedIndex);
                        }
                    }
                    break;
                }
                // Shares describeItem's text for the chosen row, or the formatter's title if that
                // text is empty.
                case CONTEXT_MENU_GROUP_SHARE:
                {
                    if (canShare)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem == null)
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // Built from the row's own item, not from the current track as the
                                // share option in the menu is.
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Queues a download whose completion sends a play intent for this row.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). The system treats PendingIntents with equal
                            // intents and the same request code as one and returns the existing
                            // one. Extras are not part of that comparison, so without a fresh code
                            // a second download-and-play would reuse the first one's TRACK_INDEX. Both are
                            // immutable, as Android 12 and later require a mutability flag.
                            int requestCode = RequestCodes.next();
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                            // Besides TRACK_INDEX, the play intent carries the player type, the
                            // playlist id, the manager's action prefix, the title when present,
                            // and a PendingIntent for the manager's load request on
                            // Audio239939_playlist.json.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // play intent, sent once the download is finished
                            Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", selectedIndex);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239939_PlaylistManager.getActionPrefix());
                            if (title != null
                                    && !title.isEmpty())
                            {
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                            }
                            // The load intent gets its own request code from RequestCodes.next().
                            Intent loadIntent = Audio239939_PlaylistManager.createLoadIntent(this, "Audio239939_playlist.json");
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                            // PendingIntent.getService returns the PendingIntent the cache service
                            // fires once the download finishes.
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                            if (pendingPlayIntent != null)
                            {
                                // A bound cache service gets the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts it.
                                if (audioCacheService != null)
                                {
                                    // Passes false, true and the play PendingIntent with the
                                    // source URL.
                                    audioCacheService.enqueueDownload(audioItem.source, false, true, pendingPlayIntent);
                                }
                                else
                                {
                                    // The application context is used, so the request doesn't hold
                                    // this activity.
                                    intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audio239939");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // The same eligibility as download-and-play, without autoplay.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                        {
                            // The intent fallback sends AUTOPLAY false and no PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.source);
                            }
                            else
                            {
                                intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    if (playlist != null
                            && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;
                }
                // Both play groups start the row through playTrackAt.
                case CONTEXT_MENU_GROUP_PLAY_NOW:
                case CONTEXT_MENU_GROUP_PLAY:
                {
                    playTrackAt(selectedIndex);
                    Analytics.logEvent("Audio", "Play", "Audio239939");
                    break;
                }
                // Acts only when the row is the current track of the list the service is playing.
                case CONTEXT_MENU_GROUP_PAUSE:
                {
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex))
                    {
                        // Resets the start position and resume flag before the pause intent, as
                        // stop does too.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio239939.this, audioService.getClass()));
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_STOP:
                {
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio239939.this, audioService.getClass()));
                    }
                    break;
                }
                // For the playing row, the service seeks to 0 and the cache record's position is
                // reset. For any other row, only the cache record's position is reset, which needs
                // the cache service.
                case CONTEXT_MENU_GROUP_RESTART:
                {
                    if (audioService != null
                        && playlist != null)
                    {
                        boolean changed = false;
                        // Same check as pause and stop: same playlist and current row.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex))
                        {
                            // restart the playing track from the beginning
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPlaybackPosition(playlist.getSource(selectedIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // The stored playback position of a non-playing row is reset through
                            // the cache service.
                            audioCacheService.setPlaybackPosition(playlist.getSource(selectedIndex), 0);
                            changed = true;
                        }

                        // Redraws rows only when something was reset.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // A bound cache service deletes directly; otherwise a DELETE intent with the
                // source goes to it.
                case CONTEXT_MENU_GROUP_DELETE_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteDownload(audioItem.source);
                            }
                            else
                            {
                                intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class, which may handle its own menu items.
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            // Every known group reports the item handled, even when its checks did nothing.
            return true;
        }

        // Reached for item id -1.
        return super.onContextItemSelected(item);
    }

    // ordered by checkRingtonePermission parameters above
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes also serve as requestPermissions request codes and as pendingPermissionKind, and
     * onRequestPermissionsResult maps them back to ringtone types.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Records the request and checks storage permission. When it is granted, the ringtone type is
     * set at once. When it isn't, a rationale dialog or the system prompt follows, and
     * onRequestPermissionsResult finishes the job.
     */
    private void checkRingtonePermission(final int requestCode, int trackIndex)
    {
        // Stored first so the dialog callbacks and onRequestPermissionsResult know which type and
        // row were requested.
        pendingPermissionKind = requestCode;
        pendingPermissionTrack = trackIndex;

        int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only WRITE_EXTERNAL_STORAGE is checked here; write-settings permission was handled by
        // the caller.
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale shows only after the user has declined once; otherwise the system
            // prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is pendingPermissionKind, which holds the
                                // requestCode stored on entry unless a decline cleared it.
                                ActivityCompat.requestPermissions(Audio239939.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionKind);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining clears the pending request, so a later result does
                                // nothing.
                                pendingPermissionKind = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back or tapping outside counts as declining.
                        pendingPermissionKind = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // write permission is already granted
            switch (requestCode)
            {
                // For example, code 2 maps to TYPE_NOTIFICATION for the stored row.
                case PERMISSION_REQUEST_RINGTONE:
                {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_ALARM_SOUND:
                {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            // Cleared after acting, since no result callback follows on this path.
            pendingPermissionKind = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String requestMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(requestMessage);
        dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        // A cancel listener is needed because back or tapping outside triggers neither button.
        dialogBuilder.setOnCancelListener(cancelListener);

        Dialog permissionDialog = dialogBuilder.create();
        permissionDialog.show();
    }

    /**
     * Finishes a storage request started by checkRingtonePermission. On a grant the stored row
     * gets the matching ringtone type; in every case the pending state is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // An empty result array, which the system returns when the request is interrupted, counts
        // as denied.
        boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // For example, code 3 with a grant gives setRingtoneFromItem(track, TYPE_ALARM).
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if (granted)
                {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                if (granted)
                {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                if (granted)
                {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Request codes other than the three ringtone ones belong to the base class.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared even after a denial, so a later result for the same code has nothing left to act
        // on.
        pendingPermissionKind = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Records the request and asks the user, through a dialog, to open the system write-settings
     * screen for this app; onActivityResult resumes the flow with request code 50.
     */
    private void checkWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionKind = requestCode;
        pendingPermissionTrack = trackIndex;

        // Must match the 50 checked in onActivityResult.
        final int grantCode = 50;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the user allows
                        // this app to change settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the page open for this app directly.
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        // The result comes back to onActivityResult, which re-checks
                        // canWriteSettings.
                        startActivityForResult(intent, grantCode);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Declining clears the pending request.
                        pendingPermissionKind = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionKind = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Tells whether this app may change system settings.
     */
    private boolean canWriteSettings()
    {
        boolean granted = false;

        // Below API 23 WRITE_SETTINGS is granted at install, so no runtime check exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }
        else
        {
            granted = true;
        }

        return granted;
    }

    /**
     * Ids for the legacy showDialog API: DIALOG_TRACK_INFO shows the results,
     * DIALOG_GET_TRACK_INFO the progress while fetching.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Called when stream metadata has been fetched, or with StreamMetadata.empty() when no fetch
     * is made. It clears the fetch state and posts the swap from the progress dialog to the info
     * dialog on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        // Cleared before posting, so a cancel arriving in between finds no task to cancel.
        currentTask = null;
        pendingItem = null;

        // Posting through the handler runs the dialog work on the UI thread, whichever thread
        // delivered the result.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog, so the next showDialog for it
                    // builds a new one.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Fills the fields before showDialog, whose onPrepareDialog copies them into
                    // the views.
                    fillTrackInfo(item, info);

                    // A new result always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    if (isNewInvalidUrl(item.source))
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
        if (pendingItem != null)
        {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; the
     * dialog is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews()
    {
        // Does nothing unless the dialog is showing and its view has been inflated by
        // onCreateDialog.
        if (showingTrackInfo
                && trackInfoView != null)
        {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty or missing title shows the track_has_no_title text.
                if (trackInfoTitle != null
                        && trackInfoTitle.length() > 0)
                {
                    textView.setText(trackInfoTitle);
                }
                else
                {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // artist
            View hideableView = trackInfoView.findViewById(R.id.artist_heading);
            // Each optional section has a heading, a separator line and a text. All three are
            // shown when the field is non-empty and removed with GONE otherwise, so no empty
            // heading is left.
            View hideableLineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Null and empty are treated alike.
            if (trackInfoArtist != null
                    && trackInfoArtist.length() > 0)
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.VISIBLE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.GONE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // album
            hideableView = trackInfoView.findViewById(R.id.album_heading);
            hideableLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null
                    && trackInfoAlbum.length() > 0)
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.VISIBLE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.GONE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // year
            hideableView = trackInfoView.findViewById(R.id.year_heading);
            hideableLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            // The year section follows the same rules as artist.
            if (trackInfoYear != null
                    && trackInfoYear.length() > 0)
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.VISIBLE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.GONE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // shoutcast data
            hideableView = trackInfoView.findViewById(R.id.shoutcast_heading);
            hideableLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            // The stream status section appears only for streams whose fetch returned data;
            // fillTrackInfo sets it empty otherwise.
            if (trackInfoShoutcast != null
                && trackInfoShoutcast.length() > 0)
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.VISIBLE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.GONE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // description
            hideableView = trackInfoView.findViewById(R.id.description_heading);
            hideableLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            // The description section is the only one that restores the scroll offset.
            if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0)
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.VISIBLE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // post because the views must be laid out to scroll
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // With no description, the saved offset isn't reapplied and the dialog opens
                    // at the top.
                    if (scroll != null)
                    {
                        scroll.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.GONE);
                }
                if (hideableLineView != null)
                {
                    hideableLineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastInvalidUrl. With lastInvalidUrl "a", "a" gives
     * false and "b" gives true; null always gives false.
     */
    private boolean isNewInvalidUrl(String invalidUrlCandidate)
    {
        return (invalidUrlCandidate != null
            && !invalidUrlCandidate.equals(lastInvalidUrl));
    }

    /**
     * The legacy dialog API calls this once per id until removeDialog; after that, onPrepareDialog
     * runs each time the dialog is shown, so the per-show work lives there.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog newInstance;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflated here and kept in trackInfoView, so refreshTrackInfoViews and
                // onSaveInstanceState can find the dialog's views.
                final LayoutInflater inflater = LayoutInflater.from(this);
                // A null parent is fine because the AlertDialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving
                // the scroll offset.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                newInstance = builder.create();
                break;
            }
            // An indeterminate spinner shown while a fetch runs.
            case DIALOG_GET_TRACK_INFO:
            {
                newInstance = new ProgressDialog(this);

                ProgressDialog progressDialog = (ProgressDialog)newInstance;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next request builds a
                // new one; with no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            // Removed rather than dismissed, so a later showDialog rebuilds it
                            // instead of reusing this instance.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default:
            {
                newInstance = super.onCreateDialog(id);
                break;
            }
        }

        return newInstance;
    }

    /**
     * Runs on every showDialog, including the automatic re-show after recreation; that is why the
     * fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog only refreshes its views from the saved fields.
        if (id == DIALOG_TRACK_INFO)
        {
            refreshTrackInfoViews();
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // pendingItem was set by the context menu or restored by onCreate; null leads to the
            // error path below.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // A live stream's metadata comes from MetadataFetchTask; other items go to the
                // asset or file task.
                if (item.type.isLiveStream())
                {
                    // A live stream goes to the metadata fetch only when its URL differs from
                    // lastInvalidUrl. For that URL, the dialog is filled from the item with
                    // StreamMetadata.empty().
                    if (isNewInvalidUrl(item.source))
                    {
                        // remember this item so that the dialog can be recreated as needed
                        pendingItem = item;
                        // The listener keeps the activity and item, and its onSuccess calls
                        // showTrackInfo.
                        MetadataFetchTask.ResultListener callback = new TrackInfoResultListener(this, item);

                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.source});
                        return;
                    }

                    // lookups on this url aren't available
                    showTrackInfo(item, StreamMetadata.empty());
                    // Nothing else runs for a live stream.
                    return;
                }

                // remember this item so that the dialog can be recreated as needed
                pendingItem = item;

                // Used by both the asset and the file task. Missing metadata fields become null,
                // and the title falls back to the item's title; the description always comes from
                // the item.
                MetadataCallback trackInfoCallback = new MetadataCallback()
                {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata)
                    {
                        // A null metadata object is treated like a result with every field
                        // missing.
                        String title = metadata != null ? metadata.title : null;
                        String album = metadata != null ? metadata.album : null;
                        String artist = metadata != null ? metadata.artist : null;
                        String year = metadata != null ? metadata.year : null;
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);

                        // For example, an empty metadata title with item title "T" gives "T".
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Assets are opened through the AssetManager; any other source goes to
                // FileInfoTask with the source string.
                if (item.isAsset())
                {
                    // The task is recorded before execute, so a cancel can reach it.
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                    currentTask = assetTask;

                    try
                    {
                        // For example, folder "audio" and source "a.mp3" give "audio/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String fileName = item.source;
                        // Without a loaded playlist there is no folder.
                        String folder = playlist != null ? playlist.folder : null;

                        // only prepend the folder when the playlist has one
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        // openFd throws for missing assets and for assets stored compressed, which
                        // lands in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // The failure is logged, and the dialog then shows the item's own title
                        // and description through TrackInfoFallbackRunnable.
                        e.printStackTrace();

                        if (handler != null)
                        {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                // Non-asset sources are read by FileInfoTask with the same callback.
                FileInfoTask contentTask = new FileInfoTask(trackInfoCallback);
                currentTask = contentTask;
                contentTask.execute(new String[]{item.source});
                return;
            }

            // Reached only when no item was pending: the spinner is removed and an error toast
            // shown.
            if (handler != null)
            {
                handler.post(new TrackInfoErrorRunnable(this));
            }

            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * checkWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the write settings screen
        if (requestCode == 50)
        {
            // Allowed: the stored request continues with the storage check, when one is still
            // pending. Not allowed: the request is dropped.
            if (canWriteSettings())
            {
                if (pendingPermissionKind != -1
                        && pendingPermissionTrack != -1)
                {
                    checkRingtonePermission(pendingPermissionKind, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionKind = -1;
                pendingPermissionTrack = -1;
            }
        }

        // The base class gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device has a phone radio, or when no TelephonyManager is available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as telephony present, so the ringtone option isn't hidden on that
        // account.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, playlist, index, live stream and, for ringtones, telephony, with a
     * toast for each failure; then asks SetRingtoneService to apply the item with its folder and
     * type.
     */
    private void setRingtoneFromItem(int selectedIndex, int type)
    {
        // External storage must be mounted; otherwise the final toast names the type through
        // typeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(selectedIndex)
                        ? playlist.getItem(selectedIndex)
                        : null;

                if (audioItem != null)
                {
                    // Live streams can't serve as ringtones; typeLabel fills the type into the
                    // message.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder to locate asset files,
                    // and the RingtoneManager type.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types checked here are accepted; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String typeLabel(int ringtoneType)
    {
        String typeLabel = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            default:
            {
                // Thrown for any type the switch doesn't list.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeLabel;
    }

    /**
     * Builds the title followed by "(album, artist, year)" using only the parts present, then the
     * URL when it is shareable, and wraps a non-empty result in listening_to. With title "T", no
     * album, artist "A", year "Y" and no shareable URL, the inner text is "T (A, Y)". An item
     * without a title falls back to its URL alone.
     */
    private String describeItem(AudioItem audioItem)
    {
        // Stays empty when the item is null or has neither a title nor a source.
        String shareText = "";

        if (audioItem != null)
        {
            if (audioItem.title != null
                && audioItem.title.length() > 0)
            {
                shareText = audioItem.title;

                // append some metadata, if any exists
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The brackets are added only when at least one of album, artist and year is
                // present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    shareText = shareText + " (";
                    // Commas separate only the parts present: album "B" with artist "A" gives "T
                    // (B, A)", and year "Y" alone gives "T (Y)".
                    if (hasAlbum)
                    {
                        shareText = shareText + album;
                        if (hasArtist)
                        {
                            shareText = shareText + ", " + artist;
                        }
                        if (hasYear)
                        {
                            shareText = shareText + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        shareText = shareText + artist;
                        if (hasYear)
                        {
                            shareText = shareText + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        shareText = shareText + year;
                    }
                    shareText = shareText + ")";
                }

                // append the URL where it can be shared
                shareText = audioItem.isUrl()
                    ? (shareText + " " + audioItem.source)
                    : (shareText);
            }
            else if (audioItem.source != null
                     && audioItem.source.length() > 0)
            {
                // Without a title the source alone is used, URL or not.
                shareText = audioItem.source;
            }
        }

        // listening_to is a format string taking the text; an empty text stays empty so callers
        // can choose their own fallback.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * One listener for every player control; the view id picks the action.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands this list to the service and plays its current index, or 0 without a
            // list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The list is handed over again on each play, so the service plays this
                    // screen's list even after another screen used it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio239939.this, audioService.getClass());
                    // A list with no current track passes its getCurrentIndex value, such as -1,
                    // as the index.
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", currentTrack);
                    serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    Analytics.logEvent("Audio", "Play", "Audio239939");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio239939.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio239939.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, prev and next go to it; otherwise they only
                // move the list's current index and redraw the rows.
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio239939.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Moves the selection without starting playback.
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
            else if (id == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio239939.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // The MANUAL reason marks the move as user-driven.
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
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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

    /**
     * Shows the refresh item's expanded action view, or defers the request through
     * startProgressWhenReady until onCreateOptionsMenu runs.
     */
    private void expandRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared because the request has been applied.
            startProgressWhenReady = false;
        }
        else
        {
            // defer the action change until the menu exists
            startProgressWhenReady = true;
        }
    }
    /**
     * Also clears a deferred request, so a menu created later doesn't show the spinner.
     */
    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    // set while the audio service is being bound
    private boolean serviceStarting = false;

    /**
     * Sets up the seek bar, times, title and buttons from the service when it plays this list, and
     * otherwise puts them in the disabled state.
     */
    private void updateControls()
    {
        // Looked up on every call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Another screen's playback is treated like no service: the disabled state is shown.
            if (audioService != null
                    && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a prepared track the bar is enabled but stays at 0.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no view yet, no text, or the
                    // placeholder, so an error message or a metadata title already shown stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position: the bar and the label go to 0 and "0:00".
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress chain while the service plays.
                    if (audioService.isPlaying())
                    {
                        // Update the progress bar after every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // respond to user interaction
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
                    {
                        // Only user drags seek; programmatic setProgress calls pass fromUser false
                        // and are ignored.
                        if (fromUser
                                && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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

                // Shows pause while the service plays and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The disabled bar can't be dragged, and every label is reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // The placeholder title also tells updateControls later that it may replace the
                // title.
                setTrackTitle(getString(R.string.no_track));

                startTimeBlink();

                // Redraws the rows so no track is marked playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list no older than maxAge milliseconds; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.action.LOAD", null, this, Audio239939_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239939_playlist.json");

        // onCreate passes 0 when restoring a track info dialog and 86400000 otherwise; onRestart
        // passes 86400000.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Publishes this screen's list as the manager's current playlist and starts a SAVE request for
     * it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.action.SAVE", null, this, Audio239939_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239939_playlist.json");

        // Set before startService, so the list is in place when the manager handles SAVE.
        Audio239939_PlaylistManager.setCurrentPlaylist(playlist);

        // The result arrives as PLAYLIST_SAVED, or ERROR with status ERROR_SAVING; the receiver
        // ignores both.
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service plays
     * this list.
     */
    private final void updatePlayPauseButtons(boolean isPlaying)
    {
        // A service playing another list shows play here, even while audio is playing.
        boolean showPause = (isPlaying && isPlayingPlaylist());

        // Looked up lazily, because the broadcast handlers can call this before onCreate's lookups
        // found the views.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the secondary color; SHUFFLE keeps the
     * current drawable and switches its tint to the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Only the tint changes here; the drawable stays whatever it was before.
                case SHUFFLE:
                {
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent, ALL_TRACKS the repeat icon in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The second setColorFilter replaces the first, so the accent in SRC_IN mode is
                // the tint that remains.
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one showing; null or empty text shows
     * nothing.
     */
    private void showToast(String statusText)
    {
        if (statusText != null
            && statusText.length() > 0)
        {
            // The toast is created with an empty text, then filled through setText.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up lazily and skips the update when the layout lacks it.
     */
    private void setTotalTime(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * Also caches the view for the blink timer, which toggles it only once it is set.
     */
    private void setCurrentTime(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView= (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String text)
    {
        // Recorded first, so the handlers' comparisons with the no_track text see the newest
        // title.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops blinking and leaves the time label visible; it does nothing until setCurrentTime has
     * found the label.
     */
    private void startTimeBlink()
    {
        if (blinker != null
            && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // whether the cached file for the given name exists on disk
    private boolean cacheFileExists(String fileName)
    {
        // Null or empty names and an unbound cache service all count as missing; otherwise the
        // cache service maps the name to a file path, which is checked on disk.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // fills the track info dialog fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem item, StreamMetadata info)
    {
        // Data from a completed fetch fills the title and the stream status;
        // StreamMetadata.empty(), by identity, or null gives just the item's title and no status.
        if (info != null
            && info != StreamMetadata.empty())
        {
            // The platform line separator joins the title with the song and the status lines.
            String newline = System.getProperty("line.separator");

            // With item title "R" and song "S", the title becomes "R", a blank line, then "S"; an
            // empty song leaves "R".
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A non-zero streamStatus counts as online. The lines that follow show the current and
            // unique listeners, the peak, the maximum and the bitrate.
            trackInfoShoutcast = getString(info.streamStatus != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Streams have no artist, album or year here, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Result listener for MetadataFetchTask. It is a static class holding the activity and item
     * explicitly, and it forwards success to showTrackInfo.
     */
    static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
    {
        /**
         * Kept as a strong reference, so the activity stays reachable while the task holds this
         * listener.
         */
        final Audio239939 owner;
        final AudioItem item;
        TrackInfoResultListener(Audio239939 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        /**
         * Passes the fetched metadata on; showTrackInfo then posts the switch to the info dialog.
         */
        @Override
        public final void onSuccess(final StreamMetadata result)
        {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int status)
        {
            // Remember the URL only for these two error codes
            if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            {
                // Stored so later requests for this URL skip the fetch and use
                // StreamMetadata.empty(); other error codes leave lastInvalidUrl as it was.
                owner.lastInvalidUrl = url;
            }
        }
    }

    /**
     * Posted when an asset can't be opened. It replaces the progress dialog with an info dialog
     * holding the item's own title and description.
     */
    static final class TrackInfoFallbackRunnable implements Runnable
    {
        final Audio239939 owner;
        final AudioItem item;
        TrackInfoFallbackRunnable(Audio239939 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        /**
         * Runs on the handler's thread. It removes the spinner, fills the fields, ends the fetch
         * through applyTrackInfo, then shows the info dialog.
         */
        @Override
        public final void run()
        {
            // Removed before showing the info dialog, so the spinner doesn't stay behind it.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            // Blanks every field, including the scroll offset, before the item's own values are
            // written.
            owner.clearTrackInfo();
            owner.refreshTrackInfoViews();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // applyTrackInfo copies the blank artist, album and year onto the pending item and
            // clears currentTask and pendingItem.
            owner.applyTrackInfo();
            owner.showingTrackInfo = true;
            // showDialog's onPrepareDialog fills the views from the fields set above.
            owner.showDialog(DIALOG_TRACK_INFO);
            // Analytics logging:
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when info is requested with no pending item: it removes the spinner and shows an
     * error toast.
     */
    final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio239939 owner;
        TrackInfoErrorRunnable(Audio239939 activity)
        {
            owner = activity;
        }

        /**
         * Runs on the handler's thread.
         */
        @Override
        public final void run()
        {
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
