/*
 * Shows a list of audio tracks in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService. The track list is either built at once from four resource
 * arrays or, when it is expandable, loaded, expanded and saved by Radio62095_PlaylistManager. The
 * manager and the audio service report back through local broadcasts, which the inner receivers
 * turn into playlist swaps, button states, title text and seek position. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so that pair must
 * stay balanced. A context menu per row offers track info, sharing, ringtone-type sounds and cache
 * actions; track info is fetched by async tasks and shown through managed dialogs. Track info,
 * pending permission requests and title text live in fields saved to the instance bundle so they
 * survive recreation.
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
 * A simple list player with playback controls.
 */
public class Radio62095 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown by showDialog from the track info menu item; onPrepareDialog starts the metadata fetch
     * for it, and showTrackInfo removes it just before showing DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // player type passed to the audio service
    private static final int PLAYER_TYPE_RADIO = 3;

    // pending actions, also used as permission request codes
    private static final int ACTION_NONE = -1;
    /**
     * These three values are stored in pendingAction and also passed as the request code of
     * requestPermissions, so onRequestPermissionsResult maps the returned code straight back to a
     * ringtone type; they must stay distinct from request codes that the default branch leaves to
     * the base class.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION = 2;
    private static final int ACTION_SET_ALARM = 3;

    // context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Used as the group id of each context menu item, while the item id carries the row position;
     * onContextItemSelected switches on the group. populateContextMenu adds only the track info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_ENQUEUE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_DOWNLOADING = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_NOW = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REMOVE = 18;
    private static final int MENU_DELETE_CACHE = 19;

    private static boolean enabled = true;
    /**
     * Static, so one state object is shared by every instance of this activity and outlives
     * recreation; checkActivityState hands it to its check together with the tag "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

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
        return getString(R.string.Radio62095_activity_title);
    }

    @Override
    protected final String getActivityType() { return "Radio"; }

    @Override
    protected final void setContentLayout() {
        // onCreate looks up the music_controls stub, the recycler and contentAdLayout in this
        // layout, and recyclerView is used without a null check, so the layout must contain the
        // recycler.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background color of the controls area, stored by applyColors only when a real from-color
     * (not -1) is given.
     */
    private int controlsColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before anything else because onStart registers all three receivers through it
        // and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Radio62095_activity_title);

        // playback controls container
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is found only on the first inflation; if it is missing the controls are
        // expected to be in the layout already, and the lookups below still run.
        if (stub != null) {
            // The inflated controls layout supplies the play, pause, stop, track_title and
            // time_current views that the rest of the activity finds by id.
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated view keeps the id from its own layout instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View myView = stub.inflate();
            if (myView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Marks that item changes don't change the RecyclerView's own size, so adapter updates
        // don't force a full relayout of the list.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true when the track info dialog was showing or being prepared
        boolean trackInfoActive;
        // Restores every key written by onSaveInstanceState; keys missing from the bundle give
        // null, false, 0 or the listed defaults, so a bundle from an older state still loads.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored trackInfoItem means a fetch was still running when the old instance went
            // away; it counts as active track info so the playlist load below uses a maximum age
            // of 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored title straight into the track_title view so the controls show
            // the last text before the service reconnects.
            if (statusText != null) {
                setNowPlaying(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restored so that a settings or permission result reaching the new instance still
            // knows which action and which row it belongs to; onActivityResult and
            // onRequestPermissionsResult read both fields.
            pendingAction = savedInstanceState.getInt("PendingPermissionType", ACTION_NONE);
            pendingTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreating the activity after rotation doesn't replay
        // the auto-play request; -1 means no track was asked for.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already busy, no new request is sent; expandability is recomputed
        // only on a fresh start because a restored instance already has it from the bundle.
        if (Radio62095_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // needRefresh decides in onCreateOptionsMenu whether the refresh item stays, so it
                // follows expandability here.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio62095_track_types, R.array.Radio62095_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expansion shows the refresh progress; a plain load runs without it.
            if (Radio62095_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            // Not busy and expandable: asks the manager to load the saved JSON file, and the
            // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the second of which
            // triggers expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio62095_track_types, R.array.Radio62095_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                if (!showingTrackInfo && !trackInfoActive) {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms; the product fits in an int before it
                    // widens to long, so no overflow.
                    maxAge = 24 * 60 * 60 * 1000; // 1 day
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built here from the four resource arrays with
                // the same id that expandPlaylist uses, and shown at once without the manager;
                // addTracks returns the expander to keep using.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio62095/radio_playlist_351664_214224_62095";
                expander = expander.addTracks(this, R.array.Radio62095_track_files, R.array.Radio62095_track_titles, R.array.Radio62095_track_descriptions, R.array.Radio62095_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                // Repeat always starts OFF; the saved REPEAT_MODE preference is not applied when
                // the playlist is built.
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                currentPlaylist = expander.build();
                updateAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adTarget = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into contentAdLayout; refreshAds repeats the same call later.
        AdManager.loadAd(this, adTarget, AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColor to take its color from the toolbar theme instead of a given value.
        applyColor(-1);
    }

    @Override
    protected final void applyColors(int fromColor, int toColor) {
        // -1 means keep the current controls background; any other value is stored and painted
        // onto the view found by the music_controls id, if there is one.
        if (fromColor != -1) {
            controlsColor = fromColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyColor(toColor);
    }

    /**
     * Starting colors only; applyColor replaces both during onCreate.
     */
    private int themeColor = -536870913;
    private int blendedColor = -536870913;

    /**
     * -1 takes the active color of the toolbar theme, or keeps the previous themeColor when no
     * theme attribute resolves; blendedColor then takes the theme's inactive color for that
     * themeColor, or equals themeColor when there is no toolbar theme.
     */
    private void applyColor(int toColor) {
        if (toColor == -1) {
            int themeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeAttr));
            }
        } else {
            themeColor = toColor;
        }
        blendedColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            blendedColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape but paints every opaque pixel in themeColor, so the
            // drawable's own colors don't show.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives "radio_event"; it is built from the activity type string in lower case.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Set in onCreate; when true the playlist goes through the manager, and onRestart and onStop
     * load or save it only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; updateAdapter
     * and onServiceConnected clear it after acting.
     */
    private boolean autoPlayFirst;

    // playlist fields
    private Playlist currentPlaylist;
    /**
     * Keeps the refresh item in the options menu; it matches playlistExpandable except while a
     * restored value is in use.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator; null while the
     * menu has no refresh item or isn't built yet.
     */
    private MenuItem refreshItem;
    /**
     * Set when refreshing starts before the menu exists; onCreateOptionsMenu then calls
     * startRefreshing, which clears it.
     */
    private boolean startProgressWhenReady;

    // playback buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The three controls buttons; the click listener is this activity, and updatePlayButtons shows
     * exactly one of play and pause.
     */
    private ImageButton stopButton;

    // song position
    int currentIndex = -1;

    // activity states
    private boolean retaining;

    // pending actions require permission
    private int pendingAction = ACTION_NONE;
    /**
     * Row position for pendingAction, or -1; the two are set and cleared together.
     */
    private int pendingTrack = -1;

    /**
     * Replaced in onStart with the type read from podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // service state
    private boolean serviceBound;
    /**
     * Set when bindService is called so a second onStart doesn't bind again while the first
     * connection is still pending; onStop clears it with the unbind.
     */
    private boolean bindingRequested;

    // audio cache service state
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so its background loop stops checking isCancelled and exits
     * early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;

    // track to play once the playlist is ready
    private int autoPlayTrack = -1;

    // broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers, onStop unregisters and nulls, so the next onStart registers fresh ones.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * URL of the last stream whose server had no usable status page; isUrlNew skips fetching from
     * it again. volatile so a write from any thread is seen by the next check.
     */
    volatile String lastBadUrl;

    // seek bar fields
    private TextView currentTimeView;
    /**
     * Looked up lazily by resetProgress and nulled in onStop; the progress code checks it for null
     * and updates only the time text without it.
     */
    private SeekBar seekBar;

    // TextView title for notifications
    private TextView titleView;

    // Toast message
    private Toast toast = null;

    /**
     * Constant switches for the context menu and toolbar: as set here, only track info and share
     * rows are added, and share is always an action in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInOptions = true;

    // blinking for paused support
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; track info
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Taken from the binder in onServiceConnected; kept across onStop and cleared only in
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; every use checks for null and most have an intent fallback that
     * starts AudioCacheService instead.
     */
    private AudioCacheService cacheService;

    // configuration change fields
    private int displayRotation = -1;

    // for showing track info
    int trackInfoScrollY;
    /**
     * Text shown in DIALOG_TRACK_INFO, filled by setTrackInfo and saved in the bundle so the
     * dialog can be redrawn after recreation; trackInfoScrollY holds its scroll offset.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched; non-null from the menu click until showTrackInfo, a
     * failure or a cancel clears it, and saved as a parcelable while set.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Stores the first fully visible row, the player state name and the current track in this
     * activity's own preferences; updateAdapter reads listIndex back to scroll there.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, such as an empty list or a
            // row taller than the screen, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        edit.putString("playerState", currentPlaylist.playerState.name());
                        int currentTrack = currentPlaylist.getCurrentIndex();
                        edit.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareInOptions true the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareInOptions) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; refreshItem is captured so
        // startRefreshing can expand it, and a refresh that started before the menu existed begins
        // showing now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class adds its shared items and its return value decides whether the menu is
        // shown.
        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle cases leave handled false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists; without one they fall to
            // the base class.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so updateAdapter can scroll back once the
                // expanded playlist arrives; expandPlaylist also starts the refresh progress.
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Radio62095_activity_title);
                Analytics.logEvent(
                        "Radio",
                        "Refresh",
                        "Radio62095"
                );
                // The same refresh event is logged twice, once with the activity label and once
                // without.
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service as a start command with its stop
                    // action; without a bound service nothing is sent but the item is still
                    // handled.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String message = "";
                // The shared text is built in this order: the service's now-playing text, unless
                // empty or equal to no_track, plus the item's source when it is a URL; else the
                // playlist's current item through getListeningText; else a title from
                // NowPlayingFormatter for currentIndex.
                if ((audioService != null && audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        // The space goes in only after existing text, so a URL with no now-playing
                        // text is shared alone; for now-playing "Song" and a URL item the result
                        // is the listening_to text for "Song", a space and the source.
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.source;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    message = getListeningText(currentPlaylist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String nowPlaying = NowPlayingFormatter.getTitle(this, currentIndex);
                    message = getString(R.string.listening_to, nowPlaying);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        // Items not handled above, including the shuffle ones, go to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a change made in another screen applies when the user comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it isn't running; the intent carries the start
        // action and the radio player type, and the connection result arrives in audioConnection.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Registered in onStart and unregistered in onStop, so state broadcasts are seen only
        // while the activity is visible.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService is kept across onStop, so on a restart this can refresh the controls before
        // the new connection arrives; on the first start it does nothing because no service is
        // known yet.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. EXPANDED status triggers a fresh
        // expansion, SAVED loads the file if it is at most one day old, and any other status
        // leaves the current playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio62095_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 1 day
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
        savePosition();
        retaining = false;
    }

    @Override
    public final void refreshAds() {
        // The base class refreshes its own ads first; the content ad is then loaded again into the
        // same layout used in onCreate.
        super.refreshAds();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two saves of the same file
        // don't overlap.
        if (playlistExpandable && !Radio62095_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds if connected or a bind is still pending. bindingRequested is reset here so the
        // next onStart binds again.
        if (serviceBound || bindingRequested) {
            // bindingRequested is included because a pending bind must also be undone; unbinding
            // only when one of the flags is set prevents unbinding a connection that was never
            // made.
            unbindService(audioConnection);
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
        // Nulling the cached views makes the next lookup fresh; a null titleView also lets
        // updateNowPlaying rewrite the title on the next start.
        titleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears startProgressWhenReady; a new refresh request
        // turns it back on.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending track info fetch so its callback doesn't post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Stops the blink runnable before the activity goes away so it no longer toggles the time
        // view.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending, because onCreate treats the presence of this key as
        // track info being active.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view because trackInfoView exists only
        // while the info dialog does; otherwise the last stored offset is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingAction);
        outState.putInt("PendingPermissionTrack", pendingTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist with the same id and modes as onCreate, hands it to the manager
     * through its static setPlaylist, then starts the manager with the ids of the four resource
     * arrays, the file name and a save-after-expanding flag. PlaylistManagerReceiver adopts the
     * result on PLAYLIST_EXPANDED and stops the progress on that or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // The application context is used so the request isn't tied to this activity instance.
        Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio62095_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio62095/radio_playlist_351664_214224_62095";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Playlist playlist = expander.build();
        // Set before startService, so the playlist is in place when the manager handles the
        // intent.
        Radio62095_PlaylistManager.setPlaylist(playlist);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Radio62095_track_files);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio62095_track_titles);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio62095_track_descriptions);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio62095_track_types);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Radio62095_playlist.json");
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshing();
    }

    /**
     * Asks the manager to load the JSON file only if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.action.LOAD", null, this, Radio62095_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Radio62095_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands currentPlaylist to the manager through the same static slot before starting the save;
     * called from onStop and after each PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.action.SAVE", null, this, Radio62095_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Radio62095_playlist.json");
        Radio62095_PlaylistManager.setPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Created in onCreate and used by savePosition and updateAdapter to read and restore the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * On the first call creates the adapter, passing this activity as the first three arguments
     * and the row layout; later calls only swap the playlist. It then scrolls to the saved row and
     * handles a pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_radio62095
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Restores the row saved by savePosition; with nothing saved it scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service. A requested track plays only if the
        // service is stopped, or paused on a different playlist; for example AutoPlayTrack 3 while
        // the service is paused on this same playlist does not restart playback, but autoPlayTrack
        // is still reset to -1.
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean currentPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaying)) {
                    playTrack(0);
                }
            } else {
                // Neither an auto-play track nor autoPlayFirst is pending, so there is nothing to
                // clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Radio62095_activity_title);
        Analytics.logEvent(
                "Radio",
                "Play",
                "Radio62095"
        );
    }

    /**
     * Moves the playlist to the position first, then hands the playlist to the service with start
     * position 0 and no resume, and sends the play action with the track index. Nothing is sent
     * when the adapter has no item there or no service is known.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // recyclerView is used without a check, so this must not run before onCreate has set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing titleView lets updateNowPlaying write the new track's title.
                titleView = null;

                // This branch is reached when audioService is kept from an earlier connection but
                // onStop has unbound it; binding again with the play intent restores the
                // connection.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. If writing is now allowed, the pending
        // action moves on to the storage permission step; if not, the pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingAction != ACTION_NONE) && (pendingTrack != -1)) {
                    setWithStoragePermission(pendingAction, pendingTrack);
                }
            } else {
                pendingAction = ACTION_NONE;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // requestCode is one of the ACTION_ constants passed to requestPermissions. A grant
            // applies the matching sound type to pendingTrack; a denial or an empty result from a
            // cancelled request does nothing.
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, including codes handed to the base
        // class.
        pendingAction = ACTION_NONE;
        pendingTrack = -1;
    }

    private SharedPreferences getPrefs() {
        // A named preference file, unlike the per-activity getPreferences file used by
        // savePosition; repeat and shuffle modes are stored here.
        return getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the current playlist, stores its name under REPEAT_MODE
     * and shows the toast when one is given. Playlists adopted by PlaylistManagerReceiver are set
     * to OFF regardless of the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the current playlist and to the service's playlist, which may be the
     * same object, stores its name under PLAYLIST_MODE and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Takes the mode from the current playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is known and its playlist is the same as this activity's
        // according to isSamePlaylist; receivers and buttons use it to ignore playback of other
        // playlists.
        boolean result = (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Adds nothing for an invalid position. The position becomes the item id and the action
        // becomes the group, which onContextItemSelected reads back.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem track = currentPlaylist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone row also needs telephony, since a ringtone can't be set on a device
            // without a phone type.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item id is the row position, so only a valid id is treated as one of this class's
        // items.
        if (id != -1) {
            int groupId = item.getGroupId();
            // The track info item records the track and shows the progress dialog; onPrepareDialog
            // starts the actual fetch.
            if (groupId == MENU_TRACK_INFO) {
                if (this.currentPlaylist != null) {
                    AudioItem selectedTrack = currentPlaylist.getItem(id);
                    if (selectedTrack != null) {
                        selectedTrack.type.isLiveStream();
                        trackInfoItem = selectedTrack;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                // Returns true even when there is no playlist, so the click is consumed either
                // way.
                return true;
            } else {
                Intent i = null;
                switch (groupId) {
                    case MENU_RINGTONE:
                        // If system settings can be written the flow moves to the storage
                        // permission step; otherwise the user is asked to grant write-settings,
                        // and onActivityResult continues from there.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setWithStoragePermission(ACTION_SET_RINGTONE, id);
                            } else {
                                requestWriteSettings(ACTION_SET_RINGTONE, id);
                            }
                        }
                        break;
                    case MENU_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setWithStoragePermission(ACTION_SET_NOTIFICATION, id);
                            } else {
                                requestWriteSettings(ACTION_SET_NOTIFICATION, id);
                            }
                        }
                        break;
                    case MENU_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setWithStoragePermission(ACTION_SET_ALARM, id);
                            } else {
                                requestWriteSettings(ACTION_SET_ALARM, id);
                            }
                        }
                        break;
                    case MENU_SHARE:
                        if (shareEnabled) {
                            if (currentPlaylist != null) {
                                AudioItem selectedTrack = currentPlaylist.getItem(id);
                                if (selectedTrack != null) {
                                    // Falls back to a title from NowPlayingFormatter when the
                                    // track gives no text, so the shared message is never empty.
                                    String whatImListeningTo  = getListeningText(selectedTrack);
                                    if (whatImListeningTo.length() == 0) {
                                        String nowPlaying = NowPlayingFormatter.getTitle(this, currentIndex);
                                        whatImListeningTo = getString(R.string.listening_to, nowPlaying);
                                    }
                                    i = new Intent(Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, whatImListeningTo);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // The share sheet starts only when the text was built; error paths
                            // have already shown a toast.
                            if (i != null) {
                                startActivity(i);
                            }
                        }
                        break;
                    case MENU_PLAY: {
                        playTrack(id);
                        eventName();
                        getString(R.string.Radio62095_activity_title);
                        Analytics.logEvent(
                                "Radio",
                                "Play",
                                "Radio62095"
                        );
                        break;
                    }
                    case MENU_PLAY_NOW: {
                        playTrack(id);
                        eventName();
                        getString(R.string.Radio62095_activity_title);
                        Analytics.logEvent(
                                "Radio",
                                "Play",
                                "Radio62095"
                        );
                        break;
                    }
                    case MENU_ENQUEUE:
                    {
                        if (currentPlaylist != null) {
                            AudioItem selectedTrack = currentPlaylist.getItem(id);
                            // Only downloadable tracks that aren't live streams can be queued;
                            // others are ignored without a message.
                            if ((selectedTrack != null) && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code. getService with
                                // flags 0 returns an existing PendingIntent whose intent matches
                                // apart from extras, so reusing a code would keep the old track
                                // index and title.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = currentPlaylist;
                                // Now playing text and autoplay
                                String title = selectedTrack.title;
                                // Built so the download can start playback on its own when it
                                // finishes: it carries the track index, player type, playlist id,
                                // the manager's action prefix and the title when there is one.
                                Intent autoPlayIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", id);
                                autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                                if (playlist != null) {
                                    autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                                }
                                autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Radio62095_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                                }
                                // Reload the playlist
                                Intent loadPlaylistIntent = Radio62095_PlaylistManager.createLoadIntent(this, "Radio62095_playlist.json");
                                // A second PendingIntent lets the service reload this playlist's
                                // JSON file before it plays.
                                autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                                PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                                if (autoPlayPending != null) {
                                    // With a bound cache service the download is queued directly;
                                    // otherwise the cache service is started with a DOWNLOAD
                                    // intent carrying the same source, the auto-play flag and the
                                    // PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(selectedTrack.source, false, true, autoPlayPending);
                                    } else {
                                        Intent dIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        dIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selectedTrack.source);
                                        dIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                        dIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayPending);
                                        startService(dIntent);
                                    }
                                    eventName();
                                    getString(R.string.Radio62095_activity_title);
                                    Analytics.logEvent(
                                            "Radio",
                                            "Play",
                                            "Radio62095"
                                    );
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case MENU_DOWNLOAD: {
                        if (currentPlaylist != null) {
                            AudioItem selectedTrack = currentPlaylist.getItem(id);
                            // Same guard as enqueue, but without auto-play: the cache service only
                            // downloads the file.
                            if ((selectedTrack != null) && (selectedTrack.isDownloadable()) && (!selectedTrack.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(selectedTrack.source);
                                } else {
                                    Intent dIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selectedTrack.source);
                                    dIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                    startService(dIntent);
                                }
                            }
                        }
                        break;
                    }
                    case MENU_DOWNLOADING:
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // for it.
                        if ((currentPlaylist != null) && (cacheService != null)) {
                            AudioItem selectedTrack = currentPlaylist.getItem(id);
                            if (selectedTrack != null) {
                                cacheService.cancelDownload(selectedTrack.source);
                            }
                        }
                        break;
                    // Deletes the cached file directly or through a DELETE intent when the cache
                    // service isn't bound.
                    case MENU_DELETE_CACHE:
                        if (currentPlaylist != null) {
                            AudioItem selectedTrack = currentPlaylist.getItem(id);
                            if (selectedTrack != null) {
                                if (cacheService != null) {
                                    cacheService.deleteDownload(selectedTrack.source);
                                } else {
                                    Intent dIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    dIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selectedTrack.source);
                                    startService(dIntent);
                                }
                            }
                        }
                        break;
                    case MENU_PAUSE:
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing; other rows are ignored.
                        if ((audioService != null)
                                && (currentPlaylist != null)
                                && (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && (this.currentPlaylist.isCurrentIndex(id)))) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case MENU_STOP:
                    {
                        if ((audioService != null)
                                && (currentPlaylist != null)
                                && (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && (this.currentPlaylist.isCurrentIndex(id)))) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    }
                    case MENU_REMOVE:
                    {
                        // Resets the saved playback position of the track to 0; for the current
                        // playing track the service is also seeked to 0. With no cache service and
                        // a track that isn't current, nothing changes and the list isn't redrawn.
                        if ((audioService != null) && (currentPlaylist != null)) {
                            boolean wasRemoved = false;
                            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && (this.currentPlaylist.isCurrentIndex(id))) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(currentPlaylist.getSource(id), 0);
                                }
                                wasRemoved = true;
                            } else if (cacheService != null) {
                                cacheService.setPlaybackPosition(currentPlaylist.getSource(id), 0);
                                wasRemoved = true;
                            }
                            if (wasRemoved) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
                // Every group handled in the switch consumes the click, even when its guard
                // skipped the action.
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the action and row first, because the permission dialog and the system request answer
     * later in other callbacks that read these fields. Without the storage permission it shows a
     * rationale when the system asks for one, or requests it directly; with it, the action runs at
     * once and the pending state is cleared.
     */
    private void setWithStoragePermission(int resultCode, int position) {
        pendingAction = resultCode;
        pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pendingAction field as the request code, which
                                        // equals resultCode as set above.
                                        ActivityCompat.requestPermissions(
                                                Radio62095.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A negative answer and any other button drop the pending
                                        // action so a later result can't apply it.
                                        pendingAction = ACTION_NONE;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = ACTION_NONE;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        resultCode
                );
            }
        } else {
            // permission was previously granted
            switch (resultCode) {
                case ACTION_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingAction = ACTION_NONE;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the button id; the cancel
     * listener covers back and taps outside the dialog.
     */
    private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the pending action, then on OK opens the system screen for managing this app's
     * write-settings permission; the answer comes back to onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int resultCode, int position) {
        pendingAction = resultCode;
        pendingTrack = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingAction = ACTION_NONE;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = ACTION_NONE;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M) the permission is granted at install, so true is returned; from M on the
     * system setting is queried.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Clears the task and item at once so onCreate no longer treats a fetch as active. The dialog
     * work is posted to the handler so it runs on the UI thread even when the fetch callback
     * doesn't: the progress dialog goes, the fields are filled, the scroll resets and the info
     * dialog shows.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the source differs from lastBadUrl,
                    // checked after any error callback has recorded it.
                    if (isUrlNew(item.source)) {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isUrlNew(String url) {
        // False for a null URL or one equal to lastBadUrl; for example, when lastBadUrl is "x" and
        // url is "x" the stream is not queried again.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog until removeDialog drops
     * them, so the info view is inflated again only after a removal.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both confirming and cancelling clear showingTrackInfo so the
                                // dialog isn't refilled or saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops it, forgets the item and removes the
                        // dialog so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog and also when managed dialogs are restored after recreation; in
     * that case trackInfoItem comes from the bundle and the fetch starts again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream is queried for its status page unless its URL failed before,
                    // in which case the info shows with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isUrlNew(item.source)) {
                            trackInfoItem = item;
                            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onSuccess(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                // A server with no status page or no Shoutcast status is not
                                // asked again; a connection error may pass, so it is.
                                @Override
                                public void onError(String url, int status) {
                                    // Only these two statuses are remembered; the success callback
                                    // shows the info, while an error leaves it to the progress
                                    // dialog's cancel.
                                    if (status == MetadataFetchTask.ERROR_NO_STATUS_PAGE
                                            || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(item.source);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // A file's tags are not shown here: setTrackInfo keeps only the title
                        // and description.
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        // Assets are opened through the asset manager and passed to AssetInfoTask;
                        // other sources go to FileInfoTask as a path string.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.source;
                                // The playlist folder is put in front of the asset name: folder
                                // "audio" and source "a.mp3" give "audio/a.mp3"; a null or empty
                                // folder uses the source alone.
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets()
                                        .openFd(fileName);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clears the task and item so the cancel listener and
                                // onSaveInstanceState don't see a fetch that never started.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio62095.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                           FileInfoTask fileInfoTask = new FileInfoTask(listener);
                           trackInfoTask = fileInfoTask;
                           fileInfoTask.execute(item.source);
                        }
                    }
                } else {
                    // Reached when no item is set, for example after a restore without one; the
                    // dialog is removed on the UI thread and the error is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio62095.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is true. A missing title shows
                // track_has_no_title; each other section shows its heading, line and text only
                // when its value is non-empty, and hides all three otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                                titleText.setText(trackTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // setTrackInfo always sets artist, album and year to "", so these three
                        // sections stay hidden for info it produced.
                        if ((trackArtist != null) && (trackArtist.length() > 0)) {
                            if (artistTitle != null) {
                                artistTitle.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistTitle != null) {
                                artistTitle.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            if (albumTitle != null) {
                                albumTitle.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumTitle != null) {
                                albumTitle.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            if (yearTitle != null) {
                                yearTitle.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearTitle != null) {
                                yearTitle.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                            if (shoutcastTitle != null) {
                                shoutcastTitle.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastTitle != null) {
                                shoutcastTitle.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0)) {
                            if (descriptionTitle != null) {
                                descriptionTitle.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Scroll to stored position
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
                            if (descriptionTitle != null) {
                                descriptionTitle.setVisibility(View.GONE);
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
                break;
        }
    }

    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track isn't a live stream and, for a ringtone, the device has telephony; each failure shows
     * its own toast and returns. For example, position 7 in a five-track playlist fails
     * isValidIndex and shows could_not_get_selected_item.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the track, the playlist folder and the sound type,
                    // and does the work outside this activity.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three supported sound types to display strings; any other type, such as
     * RingtoneManager.TYPE_ALL, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Wrapped in the listening_to string unless empty. For example, title "Song", artist "A" and
     * year "2000" give "Song (A, 2000)", followed by " " and the URI for URL items. An empty title
     * uses the URI alone, or "" when that is empty too.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses in the order artist, album, year, joined by ", ";
                // album "B" and year "1999" without an artist give "Song (B, 1999)", and a year
                // alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.isUrl()) {
                    // The title is non-empty on this path, so the URL always follows a single
                    // space.
                    text = (title.length() > 0 ? title + " " : title) + item.source;
                } else {
                    text = title;
                }
            } else {
                String uri = item.source;
                if (uri != null && uri.length() > 0) {
                    text = item.source;
                }
            }
        }
        // Empty text stays empty instead of being wrapped, so callers can test the length and fall
        // back.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given the current playlist, and the play action carries its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                    eventName();
                    getString(R.string.Radio62095_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio62095");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the local index moves and the list is redrawn, and without a
                // playlist a toast is shown.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the mode getShuffleMode reports,
                // with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // A missing repeat mode counts as OFF; each click moves OFF to ONE_TRACK,
                // ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
                Playlist.RepeatMode repeatMode = (currentPlaylist != null && currentPlaylist.repeatMode != null)
                        ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists it
     * only sets startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the progress view if the menu has one and always clears the deferred flag, so a
     * later menu build doesn't start it again.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isCacheFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty name and a file existing at the path
        // the cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The comparison is by identity with the shared empty metadata. With real metadata the
        // title gets two line separators and the song title, so "Station" and "Tune" become
        // "Station", a blank line, then "Tune".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // The stream status section lists online or offline from a non-zero streamStatus, then
            // current and unique listeners, peak, maximum and bitrate, one per line.
            trackShoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared and the description comes from the track, so
        // their sections are hidden unless a restored bundle had them.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void stopBlinking() {
        // Also forces the time view visible, so a blink stopped in its hidden phase doesn't leave
        // it hidden; it does nothing before the time view is first looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00", looking up the seek bar first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Hands the loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist playlist) {
        // With no playlist in the service the new one is simply handed over. If the service's
        // playlist is identical to the current one, only its player state is copied. If it is a
        // different playlist, the method returns and the service keeps its own list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is searched in the new playlist by item and
                    // then by source. For example, if the current track was at 2 in the old list
                    // and sits at 4 in the new one, index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfSource(currentItem.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Walks the playlist in the background and brings each cache entry in line with its file on
     * disk and with the service's playback state. radio must be assigned before execute, because
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio62095 radio;

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when the pass changed something and wasn't cancelled.
            if (!isCancelled() && changed && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;
            // The pass needs both a playlist and a bound cache service.
            if ((radio.currentPlaylist != null) && (radio.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean currentPlaying = radio.currentPlaylist.isSamePlaylist(radio.audioService.getPlaylist());

                    // For a playlist the service isn't playing, AudioItem.empty() is compared
                    // instead of the service's item, and currentPlaying is false, so the stopping
                    // rule below applies to every playing row and no row gets a live state.
                    AudioItem currentItem = currentPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every row so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.source;
                            boolean currentlySelected  = item.isSameItem(currentItem);
                            if (radio.cacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                                // A saved entry is marked unsaved when caching is off or its file
                                // is gone; a downloaded entry becomes saved when caching is on and
                                // the file exists, otherwise READY.
                                if (cacheItem.saved) {
                                    if (!(cachingEnabled && radio.isCacheFilePresent(fromUri))) {
                                        radio.cacheService.setSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && radio.isCacheFilePresent(fromUri)) {
                                        radio.cacheService.setSaved(fromUri, true);
                                    } else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState newState = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live track
                                // starts downloading; otherwise an entry still marked playing or
                                // streaming that isn't the current track of the service's playlist
                                // is set to STOPPED.
                                if (downloadEnabled && (newState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.source);
                                    }
                                } else if (((newState == CacheItem.CacheState.PLAYING) || (newState == CacheItem.CacheState.STREAMING)) && (!currentPlaying || !currentlySelected)) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING from the service while
                            // it plays, or PAUSED while it is paused; other service states leave
                            // it as it is.
                            if (currentPlaying && currentlySelected) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved and downloaded rules run; playback
                    // states are left alone.
                    int count = radio.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.source;
                            if (radio.cacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    if (!(cachingEnabled && radio.isCacheFilePresent(fromUri))) {
                                        radio.cacheService.setSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && radio.isCacheFilePresent(fromUri)) {
                                        radio.cacheService.setSaved(fromUri, true);
                                    } else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.currentPlaylist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return new Boolean(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service either has no playlist
                // or plays the one being replaced.
                boolean isCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap so the shuffle mode of the old playlist carries over to the
                // loaded one; repeat is always reset to OFF.
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Radio62095_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;
                    // Syncs the service first so it keeps its current track, then refreshes the
                    // list and saves the adopted playlist back to the file.
                    syncServicePlaylist(currentPlaylist);
                    updateAdapter();
                    savePlaylist();
                    if ((audioService != null) && isCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlaying();
                    // A paused service on this playlist starts the blinking time display at once.
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was loaded, so the playlist is built again through the manager.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, but without savePlaylist; the refresh progress stops
                // whether or not a playlist came back.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Radio62095_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;
                    syncServicePlaylist(currentPlaylist);
                    updateAdapter();
                    if ((audioService != null) && isCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Radio62095.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus. Only ERROR_EXPANDING has an effect: it stops the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service is playing this activity's
            // playlist, so another playlist's playback doesn't change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        resetProgress();

                        updatePlayButtons(false);

                        stopBlinking();
                        // After a stop the title is blanked unless it already shows no_track; for
                        // example "Song" becomes "" while the no_track text stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setNowPlaying("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the seek bar and time to 0.
                    case Preparing:
                        if (audioService != null) {
                            setNowPlaying(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);

                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time display until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the new
                // state.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated even when the seek bar hasn't been looked up.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title isn't no_track, matching the title clearing on a Stopped
                // state.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setNowPlaying(text);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Don't do anything
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a null message leaves the title as
                // it is.
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setNowPlaying(message);
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marks the binding complete, then refreshes the controls and starts blinking when the
            // service is paused on this playlist.
            serviceBound = true;
            updateNowPlaying();
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist audioServiceQueueList = audioService.getPlaylist();
                // A service with a non-empty playlist that matches this one becomes the source:
                // the activity and adapter adopt the service's object so both share one index and
                // state. A service with no or an empty playlist is given this one. A different
                // non-empty playlist is left untouched.
                if (audioServiceQueueList != null && audioServiceQueueList.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(audioServiceQueueList)) {
                        currentPlaylist = audioServiceQueueList;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServiceQueueList);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Mirrors updateAdapter: whichever of the two runs with both playlist and service
                // ready consumes autoPlayTrack and resets it to -1, so the track plays at most
                // once. Here autoPlayFirst plays track 0 without the stopped or paused check.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at its shared file and merges this activity's own cache
            // file into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio62095_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each tick flips the time view between visible and invisible: with blinkOn false the view
     * hides and blinkOn turns true, so the next tick shows it. The flag flips only while the view
     * exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position in the seek bar and time text and reposts itself every 1000 ms
     * while the service plays; a position of -1 shows "0:00". Without a seek bar the repost goes
     * through currentTimeView, which setTimeText has just looked up.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when
     * titleView is null, which happens on first use, after onStop and after playTrack. While
     * playing, the progress updater is scheduled one second ahead.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setNowPlaying(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Shows pause only when playing and the service is on this playlist; playing true with
        // another playlist still shows play.
        boolean isPlaying = ((playing == true) && (isPlayingPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null ) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Reuses one Toast, so quick shuffle or repeat toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the time view up lazily, so the call is safe before the controls exist; without the
     * view the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Last title text, saved in the bundle and compared with no_track to decide whether to blank
     * the title.
     */
    private String statusText;
    private void setNowPlaying(String text) {
        // Stored even when the view is missing, so onSaveInstanceState and the no_track checks
        // still see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
}
