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

/**
 * The activity is also the adapter's click and context-menu listener, because
 * refreshPlaylistAdapter passes this for both. It is the View.OnClickListener for every control
 * button wired in onCreate.
 */
public class Audio239942
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean defaultsEnabled = true;
    /**
     * Static, so one ActivityState is shared by every instance of this activity;
     * checkActivityState passes it this activity and the string none.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Last text written to the title view by setTrackTitle, kept even when no view exists. It is
     * saved in instance state and written back in onCreate, so a recreated screen shows it before
     * the service binds. updatePlaybackUi and the receivers compare it with the no_track string to
     * decide whether to overwrite or blank it.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * True from a bindService call on the player until onStop. It stops onStart from binding twice
     * while a connection is pending, and lets onStop unbind a binding that has not yet connected.
     */
    private boolean serviceBinding;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
     * only while the dialog is showing. hideTrackInfoProgress reapplies it after filling the
     * description; showTrackInfo and clearTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;
    private ImageButton playButton, pauseButton;
    private TextView totalTimeView, currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private AudioService audioService;
    private boolean serviceBound;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again by cacheConnection's callbacks.
     * onStop unbinds only while it is true, and onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private int backgroundColor;
    private CacheStateTask cacheStateTask;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet. onCreateOptionsMenu
     * then replays the request once the item exists. It is saved in instance state so a request
     * made before recreation survives it.
     */
    private boolean progressRequested;
    private boolean blinkState;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for an expandable
     * playlist and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. It gates loading through the
     * manager in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    private Playlist playlist;
    /**
     * Track index taken from the AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service
     * consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once both the playlist and the
     * service are present; it is then cleared.
     */
    private boolean autoPlayPending;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * Context-menu group (1, 2 or 3) of a sound request waiting on a permission, or -1 for none.
     * It is also the request code for the storage permission. It is saved in instance state so a
     * permission result that arrives after recreation still knows which sound was asked for.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position paired with pendingRequestCode; -1 when no request is pending. Both fields are
     * reset together after every outcome.
     */
    private int pendingTrackIndex = -1;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose details the progress dialog is fetching. onPrepareDialog reads it to start the
     * fetch. It is saved as a Parcelable, and when it is restored, onCreate loads the playlist
     * with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for the info dialog. Cancelling the progress dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared with a live stream's source by hasNewTrackInfo: a match skips the metadata fetch
     * and shows the info dialog with empty stream data. It is kept across instance saves.
     */
    volatile String lastTrackInfoHtml;
    private boolean retainingConfig;
    private PlayerType playerType = PlayerType.STREAM;
    private TrackInfoLoader pendingMetadata;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it.
     * hideTrackInfoProgress fills views only while it is true. When it is restored true, onCreate
     * asks the manager for a playlist of max age 0.
     */
    boolean showingTrackInfo;
    private boolean ringtoneEnabled;

    @Override
    protected final boolean checkActivityState() {
        // The string none is the only argument besides this activity.
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity_000_classes string array from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239942_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order. It inflates the control bar, wires the buttons and the
     * recycler, restores saved fields, reads the autoplay extra, and then picks the playlist
     * source. The source is a load through the manager, a playlist built from resource arrays, or
     * the manager's current playlist when the manager is already active. The recycler and its
     * layout manager must exist before the playlist branch, because refreshPlaylistAdapter uses
     * both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239942_activity_title);

        // Set up activity controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is optional in the layout. NO_ID lets the inflated root keep the id from its
        // own layout rather than take one from the stub, and applyColors later looks the control
        // bar up by that id.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields that setPlayPauseVisible also fills lazily; the
        // other buttons are only wired here. Each button missing from the layout is skipped.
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
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton buttonStop = (ImageButton) findViewById(R.id.stop);
        if (buttonStop != null) {
            buttonStop.setOnClickListener(this);
        }
        // The shuffle and repeat indicators are clickable; onClick toggles shuffle and cycles the
        // repeat mode when they are pressed.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this recycler: it is used without a null check here, in
        // playTrack and in updatePlaybackUi. setHasFixedSize tells the recycler that its own size
        // does not change with the adapter's contents.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        boolean hasItemToDisplay = false;
        // The keys read here match those written by onSaveInstanceState; an int key that was not
        // written falls back to the default given.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info fetch was under way. With showingTrackInfo, it
            // forces a max age of 0 for the playlist load below.
            if (pendingTrackItem != null) {
                hasItemToDisplay = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also caches the title view and stores the text back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the no-request value for both permission fields.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The two branches below depend on whether Audio239942_PlaylistManager reports itself
        // active for this context.
        autoPlayPending = false;
        if (!Audio239942_PlaylistManager.isActive(this)) {
            // Expandability is decided from the track types and files arrays. An expandable
            // playlist is fetched through the manager, and the result arrives later as a broadcast
            // to PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239942_track_types,
                    R.array.Audio239942_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age goes to the manager as MAX_AGE_MILLISECS. A restore with the info
                // dialog showing or an info fetch pending passes 0; otherwise it is 86400000 ms,
                // which is 24 hours. If the manager answers PLAYLIST_NOT_LOADED, the receiver
                // falls back to expandPlaylist.
                loadPlaylist((showingTrackInfo || hasItemToDisplay)
                        ? 0L
                        : 86400000L);
            } else {
                // A playlist that cannot be expanded is built at once from the files, titles,
                // descriptions and types arrays, with no manager involved. It uses the same id
                // string as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio239942/playlist_351664_214224_239942";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio239942_track_files,
                        R.array.Audio239942_track_titles,
                        R.array.Audio239942_track_descriptions,
                        R.array.Audio239942_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the built playlist starts
                // with the user's last choice.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // When the manager is already working, its current playlist is shown, and a new one
            // arrives through PlaylistManagerReceiver. refreshNeeded is recomputed only on a fresh
            // start, and otherwise comes from the saved state.
            playlist = Audio239942_PlaylistManager.getCurrentPlaylist();
            // The manager may not have a playlist yet; in that case the list stays empty until
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            if (playlist != null) {
                refreshPlaylistAdapter();
            }
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239942_track_types,
                        R.array.Audio239942_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The menu does not exist yet during onCreate, so showRefreshAction only records the
            // request in progressRequested.
            if (Audio239942_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content-placement ad into contentAdLayout; refreshAds repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    private int rotation = -1;

    /**
     * Tints the controls. A primaryColor of -1 means the color is read from the toolbar theme's
     * active color; any other value is used as given. The secondary color is the theme's inactive
     * color for that primary. The play, pause, skip and time views take the primary color, and the
     * shuffle and repeat indicators take the secondary, which the icon methods use for their off
     * state.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeResId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Without a toolbar theme, the secondary color stays equal to the primary, so the on and
        // off states of the indicators look the same.
        secondaryColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeResId), this.primaryColor);
        }

        // SRC_IN replaces the icon's color while keeping its alpha, so each glyph takes the tint
        // in its own shape.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.primaryColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.primaryColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A background of -1 leaves the current background untouched. primaryColor is passed on, so -1
     * there also falls back to the toolbar theme color.
     */
    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service once, registers each receiver once (guarded by a null check), and
     * starts and binds the cache service. It then refreshes the controls. That refresh runs before
     * any new connection completes, so it uses whatever audioService holds at that moment;
     * onServiceConnected runs it again once the binding is made.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a connection that is bound or still pending is not requested a
        // second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            // An intent that carries categories matches a filter only if the filter lists each of
            // them, so broadcasts sent with CATEGORY_DEFAULT still reach this receiver.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns whether the binding request was accepted. cacheConnection sets
            // the flag again when the service actually connects.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Brings the seek bar, times, title and buttons in line with the service, or resets them
        // when no service holds this playlist.
        updatePlaybackUi();
    }

    /**
     * Runs when the screen returns after being stopped. Only an expandable playlist is fetched
     * again. A manager status of EXPANDED expands it anew, SAVED reloads the saved file with a max
     * age of one day, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio239942_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Writes the list's scroll position, the player state and the current index to this activity's
     * preferences each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Releases everything onStart set up. The playlist is saved first, while it and the manager
     * are still reachable; then the pending cache task is cancelled, the player is unbound,
     * blinking stops, the receivers are unregistered and the cache service is unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding. An expansion
        // requested by expandPlaylist saves its own result, because it is sent with
        // SAVE_AFTER_EXPANDING.
        if (playlistExpandable && playlist != null && !Audio239942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding while only serviceBinding is set cancels a connection that has not yet
        // arrived.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // blinkTimer.stop runs even when there is no time view; stopBlinking then makes the time
        // visible again if the view exists.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        stopBlinking();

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

        // Dropping the cached views makes updatePlaybackUi look them up again. A null titleView
        // also makes it rewrite the title from the service. A queued progressUpdater finds seekBar
        // null, does nothing and does not post itself again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears progressRequested, so a stopped screen does
        // not replay an old request when its menu is next built.
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the base class
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is handing over state for a configuration change; onPause sets the
     * flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. TrackInfoScrollY is written only while the info
     * dialog is showing and its scroll view is found; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // AudioItem must be Parcelable to go into the Bundle; a null item is left out, so onCreate
        // reads null back.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View svv = trackInfoView.findViewById(R.id.scrollview);
            if (svv != null) {
                trackInfoScrollY = svv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingRequestCode);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On connection, it stores the service, refreshes the controls and starts blinking if this
     * playlist is paused. It then reconciles the two playlists, consumes any autoplay request and
     * updates the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The later checks allow audioService to be null even though serviceBound is set to
            // true.
            audioService = ((AudioService) binder.serviceReference.get());
            serviceBound = true;

            updatePlaybackUi();

            // A paused service holding this playlist makes the current-time text blink until
            // playback resumes or stops.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already has a non-empty playlist that is the same playlist, the
            // screen adopts the service's instance, so its current index and state show in the
            // rows. If the service has no playlist or an empty one, it receives this screen's
            // playlist. A different non-empty playlist in the service is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist. For example, with autoPlayTrack 3 and the service paused on this same
                // playlist, nothing starts, but the request is still cleared to -1 so it is not
                // retried.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the modes read from preferences, falling back to the playlist or
            // the service only if the preferences are unavailable.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at the shared audio_cache.dat file, and
     * mergeAndDeleteCache is given this screen's own Audio239942_cache.dat file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = ((AudioCacheService) binder.serviceReference.get());
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239942_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingMetadata = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible while playback is
     * paused. blinkState tracks the next step, and stopBlinking leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * These are context-menu group ids. populateContextMenu adds each entry with one of them as
     * its group and the row position as its item id, and onContextItemSelected switches on the
     * group. Groups 1 to 3 also serve as permission request codes, which is why
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE uses a separate value.
     */
    private static final int TRACK_CONTEXT_MENU_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CUSTOM_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CUSTOM_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CUSTOM_CONTEXT_MENU_REMOVE_CACHE = 13;
    private static final int CUSTOM_CONTEXT_MENU_PLAY_SELECTED = 14;
    private static final int CUSTOM_CONTEXT_MENU_START_SELECTED = 15;
    private static final int CUSTOM_CONTEXT_MENU_PAUSE_SELECTED = 16;
    private static final int CUSTOM_CONTEXT_MENU_STOP_SELECTED = 17;
    private static final int CUSTOM_CONTEXT_MENU_RESTART_SELECTED = 18;
    private static final int CUSTOM_CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Created with the activity, so it posts to the main thread's looper. showTrackInfo and the
     * fallbacks in onPrepareDialog use it to run their UI work there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Passed to NowPlayingFormatter.getTitle when a share text would otherwise be empty.
     */
    int currentTrackIndex = -1;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Gives the manager a playlist holding only the id, load mode, shuffle and repeat modes, owner
     * and no tracks, as its current playlist. It then asks the manager to expand it from the four
     * resource arrays and save the result to the playlist file. The expanded playlist returns as
     * PLAYLIST_EXPANDED in PlaylistManagerReceiver. The refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239942_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239942/playlist_351664_214224_239942";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio239942_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239942_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239942_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239942_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239942_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239942_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It scrolls to
     * the row saved as listIndex by savePlaybackState, or row 0 if none was saved. It then serves
     * a pending autoplay request once the service is known.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio239942));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences opens this activity's own file, which is separate from the named file in
        // getActivityPreferences.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The track plays unless the service is busy. The service counts as busy when it is
            // playing anything, or paused on this same playlist. For example, a service paused on
            // another playlist gets the requested track, but one playing another playlist is left
            // alone. Either way the request is cleared.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayingNewAutoPlayTrack = true;
                if (!audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        if (isPlaying) {
                            isPlayingNewAutoPlayTrack = false;
                        }
                    } else {
                        isPlayingNewAutoPlayTrack = false;
                    }
                }
                if (isPlayingNewAutoPlayTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayingNewAutoPlayFirstTrack = true;
                if (!audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        if (isPlaying) {
                            isPlayingNewAutoPlayFirstTrack = false;
                        }
                    } else {
                        isPlayingNewAutoPlayFirstTrack = false;
                    }
                }
                if (isPlayingNewAutoPlayFirstTrack) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getString(R.string.Audio239942_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239942");
    }

    /**
     * Moves the playlist's cursor first, so the index changes even if the lookup below fails. The
     * service is then given the playlist and a play action for the index. If the player is not
     * bound, binding is started again; if it is, the controls are refreshed now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Requires the recycler to exist. An index the adapter cannot resolve to an item ends the
        // call before anything is sent to the service.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        // Without a service, nothing is sent and only the cursor has moved.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // The action and class both come from the service itself, so the request reaches the
            // same AudioService.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes the next updatePlaybackUi write the new track's title.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file, separate from this activity's getPreferences file. It holds the
     * shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getActivityPreferences() {
        String activityPrefsName = "com.example.dev18.hebrewaudiobible.AudioActivity";
        return getSharedPreferences(activityPrefsName, MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, and when a playlist exists, its player state name and
     * current index. Nothing is written if the layout manager has not been created.
     */
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and it is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the file synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist, shuffling it when SHUFFLE is chosen, and then to
     * the service's playlist. It then updates the icon, saves the mode under PLAYLIST_MODE, and
     * shows the message if one is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local variable hides the playlist field: here it is the service's playlist, and
        // this.playlist is the screen's.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when the screen has no playlist or the
                // two do not hold the same items, so a list matching the one shuffled above is not
                // shuffled again.
                if (this.playlist == null || !playlist.hasSameItems(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins. Without a saved value it defaults to SEQUENTIAL, and the fallback
     * to the playlist or the service runs only when the preferences cannot be opened.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            String savedPlaylistMode = sharedPreferences.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedPlaylistMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Empty or null messages are ignored. The single toast is created with empty text and reused,
     * so a rapid second message replaces the first.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * In SHUFFLE, the current drawable is kept and tinted with the primary color. Every other mode
     * resets the shuffle drawable and tints it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first and then on this screen's playlist, updates the icon,
     * saves the mode under REPEAT_MODE, and shows the message if one is given.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same order as getShuffleMode: the saved preference first with OFF as its default; the
     * playlist, then the service, then OFF, only when the preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            String savedRepeatMode = sharedPreferences.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * in the primary color, and ALL_TRACKS shows the plain icon in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Inflates the list menu and pins the share item to the action bar with its icon, or removes
     * it when sharing is turned off. The refresh item is kept only when refreshNeeded is set. The
     * base class adds its common items last.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                int show = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(show);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(show);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured so showRefreshAction can expand its action view. A request
        // made before the menu existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry for the saved shuffle mode and
     * the saved repeat mode, so the menu matches choices made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int modeId = (playlistMode == Playlist.ShuffleMode.SHUFFLE
                        ? R.id.shuffle_mode_on
                        : R.id.shuffle_mode_off);
                MenuItem menuItem = submenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // modeId stays on repeat_mode_off for any mode the switch does not list.
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, including repeat choices made with no playlist, are passed to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode newPlaylistMode = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Always shows the no_current_track message for this item, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // Saves the scroll and player state, then expands the playlist again from resources.
            // The new list returns as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio239942_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239942");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Builds the share text in order of preference. First comes the service's now-playing
            // text plus the track URL. If the service has no track, the playlist's current item is
            // used through buildShareText. If both give nothing, the track title from
            // NowPlayingFormatter is wrapped in listening_to.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildShareText(audioItem);
                }

                if (text.length() == 0) {
                    text = NowPlayingFormatter.getTitle(this, currentTrackIndex);
                    text = getString(R.string.listening_to, text);
                }

                Intent pickOrShareIntent = new Intent(Intent.ACTION_SEND);
                pickOrShareIntent.setType("text/plain");
                pickOrShareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(pickOrShareIntent);
                handled = true;
                break;
            // shuffle_mode_off sets SEQUENTIAL and falls through into shuffle_mode_on, whose null
            // check keeps that value. handled stays false on both paths, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
                if (newPlaylistMode == null) {
                    newPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            case R.id.shuffle_mode_on:
                if (newPlaylistMode == null) {
                    newPlaylistMode = Playlist.ShuffleMode.SHUFFLE;
                }
                applyShuffleMode(newPlaylistMode, null);
                break;
            // Sends the service its own stop action; without a service the item still counts as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped. The control and receiver code uses it to decide whether service state belongs to
     * this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the menu only for a valid row. The row position goes into each entry's item id, and
     * the entry's meaning goes into its group. The download entries depend on the track's cache
     * state: saved, queued or downloading, or neither.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as hasTelephony reports it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (then played, or only downloaded),
            // cancelled while queued or downloading and deleted from it once there.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service, the row's state is read from CacheItem.empty().
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(CUSTOM_CONTEXT_MENU_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CUSTOM_CONTEXT_MENU_REMOVE_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CUSTOM_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CUSTOM_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Before Android M (API 23), writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * The item id carries the row position and the group carries the action. An id of -1, or an
     * unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Each sound type first needs write-settings access and then the storage
                // permission. The group id is reused as the permission request code, so
                // onRequestPermissionsResult can tell which sound type was asked for.
                case AUDIO_CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            int requestCode = groupId;
                            requestRingtonePermission(requestCode, position);
                        } else {
                            requestWriteSettingsPermission(groupId, position);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            int requestCode = groupId;
                            requestRingtonePermission(requestCode, position);
                        } else {
                            requestWriteSettingsPermission(groupId, position);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            int requestCode = groupId;
                            requestRingtonePermission(requestCode, position);
                        } else {
                            requestWriteSettingsPermission(groupId, position);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_SHARE_TRACK:
                    Intent pickOrShareIntent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildShareText(audioItem);
                                if (text.length() == 0) {
                                    text = NowPlayingFormatter.getTitle(this, currentTrackIndex);
                                    text = getString(R.string.listening_to, text);
                                }

                                pickOrShareIntent = new Intent(Intent.ACTION_SEND);
                                pickOrShareIntent.setType("text/plain");
                                pickOrShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (pickOrShareIntent != null) {
                            startActivity(pickOrShareIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // fetch that suits the item.
                case TRACK_CONTEXT_MENU_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Chains two PendingIntents. The inner one asks the manager to load the saved
                // playlist file. The outer one starts AudioService with a PLAY action carrying the
                // row index, playlist id, manager prefix, title and that load intent. The outer
                // one goes to the cache service with the download. Without a bound cache service,
                // the same request is sent as a DOWNLOAD intent with autoplay set.
                case CUSTOM_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            // Both PendingIntents are immutable, as Android 12 and later require
                            // a mutability flag.
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                            String title = audioItem.title;
                            Playlist current = playlist;
                            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", current.id);
                            }
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239942_PlaylistManager.getActionPrefix());
                            // The title is attached only when it is not empty.
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio239942_PlaylistManager.createLoadIntent(this, "Audio239942_playlist.json");
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadPlaylistIntent,
                                            flags
                                    )
                            );
                            // Without FLAG_UPDATE_CURRENT an existing matching PendingIntent is
                            // reused with its old extras. The fresh request code above keeps each
                            // download-and-play request separate.
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                            this,
                                            requestCode,
                                            intent,
                                            flags
                                    );
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.source, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheServiceIntent);
                                }
                                getEventPrefix();
                                getString(R.string.Audio239942_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239942");
                            } else {
                                Toast.makeText(Audio239942.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads the file without playing it; when the cache service is not bound, the
                // request is sent as a DOWNLOAD intent with autoplay false.
                case CUSTOM_CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.source);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case CUSTOM_CONTEXT_MENU_REMOVE_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;
                // Both groups play the chosen row exactly as tapping it does.
                case CUSTOM_CONTEXT_MENU_PLAY_SELECTED:
                case CUSTOM_CONTEXT_MENU_START_SELECTED:
                    playTrack(position);
                    getEventPrefix();
                    getString(R.string.Audio239942_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239942");
                    break;
                // Pauses only when the row is the current track of the playlist the service holds;
                // any other row is ignored.
                case CUSTOM_CONTEXT_MENU_PAUSE_SELECTED:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean success = isPlaying && playlist.isCurrentIndex(position);
                        if (success) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CUSTOM_CONTEXT_MENU_STOP_SELECTED:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean success = isPlaying && playlist.isCurrentIndex(position);
                        if (success) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // For the current track of the service's playlist, playback seeks to 0. For any
                // row, the stored playback position is reset to 0 when the cache service is bound.
                // Then every row is redrawn so resume marks disappear.
                case CUSTOM_CONTEXT_MENU_RESTART_SELECTED:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean success = isPlaying && playlist.isCurrentIndex(position);
                        boolean trackRemoved = false;
                        if (success) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                            }
                            trackRemoved = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                            trackRemoved = true;
                        }
                        if (trackRemoved) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or, when it is not bound, with
                // a DELETE intent carrying the source.
                case CUSTOM_CONTEXT_MENU_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.source);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, the
     * system either shows a rationale dialog or asks directly. The answer comes back in
     * onRequestPermissionsResult with the group id as the request code. If it is already granted,
     * the sound is set at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(int menuGroupId, final int recyclerItemPosition) {
        pendingRequestCode = menuGroupId;
        pendingTrackIndex = recyclerItemPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the group id recorded
                                        // above, so it is the request code used here.
                                        ActivityCompat.requestPermissions(Audio239942.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroupId);
            }
            return;
        }

        // Permission has already been granted.
        switch (menuGroupId) {
            case AUDIO_CONTEXT_MENU_SET_RINGTONE:
                setAsSound(recyclerItemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                setAsSound(recyclerItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND:
                setAsSound(recyclerItemPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument. Cancelling
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Uses pendingTrackIndex rather than anything in the result, which is why that field survives
     * recreation in instance state. A cancelled request arrives with empty grantResults and does
     * nothing. Both pending fields are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AUDIO_CONTEXT_MENU_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Records the request and explains why access is needed. OK opens the system screen for
     * changing settings access for the app's package. onActivityResult resumes the request from
     * there.
     */
    private void requestWriteSettingsPermission(int menuGroupId, final int recyclerItemPosition) {
        pendingRequestCode = menuGroupId;
        pendingTrackIndex = recyclerItemPosition;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                                startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Everything else is posted to uiHandler, so the fields and dialogs change on the main thread
     * wherever this is called from. The progress dialog is removed before the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTrackInfoTask = null; // Allow next call to get info.
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Stream data counts only when it is present and is not the shared empty
                    // instance. For example, item title Radio and song title Tune give Radio, two
                    // line breaks, then Tune.
                    boolean isShoutcast = info != null && info != StreamMetadata.empty();
                    String separator = System.getProperty("line.separator");
                    if (isShoutcast) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder metadata = new StringBuilder();

                        // A non-zero streamStatus is reported as online. Listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        metadata.append(getString(info.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)).append(separator);
                        metadata.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(separator);
                        metadata.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners)).append(separator);
                        metadata.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners)).append(separator);
                        metadata.append(getString(R.string.metadata_bitrate,
                                info.bitrate));

                        trackInfoShoutcast = metadata.toString();

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here. updateTrackInfoViews copies them
                    // into the item so buildShareText can use them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing the dialog triggers onPrepareDialog, which fills the views through
                    // hideTrackInfoProgress.
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends only on whether the source differs from
                    // lastTrackInfoHtml.
                    if (hasNewTrackInfo(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void clearTrackInfoDialog() {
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
    void updateTrackInfoViews() {
        if (pendingTrackItem != null) {
            // The tags are copied before the item reference is dropped; buildShareText reads them
            // from the item.
            pendingTrackItem.artist = trackInfoArtist;
            pendingTrackItem.album = trackInfoAlbum;
            pendingTrackItem.year = trackInfoYear;
        }
        pendingTrackInfoTask = null;
        pendingTrackItem = null;
    }


    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void hideTrackInfoProgress() {
        // Does nothing unless the info is marked showing and the dialog's view has been inflated
        // by onCreateDialog.
        if (showingTrackInfo && trackInfoView != null) {

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each section (artist, album, year, stream data, description) shows its heading,
            // divider line and text together when it has content. Otherwise all three are set to
            // GONE so the section takes no space.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a post so it runs after the new description
                    // has been laid out; an offset of 240 set before layout could be clamped
                    // against the old, shorter text. This only happens when a description exists.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * A null source is never new. Otherwise the source is new when it differs from
     * lastTrackInfoHtml.
     */
    private boolean hasNewTrackInfo(String sourceUri) {
        boolean result = sourceUri != null
                && !sourceUri.equals(lastTrackInfoHtml);
        return result;
    }

    /**
     * The managed-dialog framework calls this once per id until removeDialog drops it.
     * trackInfoView is set only when the info dialog is created, and hideTrackInfoProgress fills
     * that view later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo so a later save or refresh
                            // does not treat the dialog as open.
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
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request creates a
                // fresh one. With no task running, cancelling only closes the dialog.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (pendingTrackInfoTask != null) {
                                    pendingTrackInfoTask.cancel(true);
                                    pendingTrackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_PROGRESS);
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
     * Runs on every showDialog. For the info dialog it refills the views. For the progress dialog
     * it starts the fetch that suits the pending item: stream metadata for live streams, asset
     * details for bundled files, and file details otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            hideTrackInfoProgress();
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream whose source matches lastTrackInfoHtml is not fetched again; the
                // dialog shows empty stream data straight away.
                if (item.type.isLiveStream()) {
                    String sourceUri = item.source;
                    boolean hasNewInfo = hasNewTrackInfo(sourceUri);
                    if (hasNewInfo) {
                        pendingTrackItem = item;
                        MetadataFetchTask.ResultListener listener = new Audio239942_TrackInfoResultListener(this, item);

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        pendingTrackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(sourceUri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    MetadataCallback listener = new Audio239942_TrackInfoMetadataCallback(this, item);

                    // Asset files are opened here on the main thread, and only their descriptor is
                    // passed to the task.
                    if (item.isAsset()) {
                        final String separator = "/";

                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTrackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.source;
                            String folder = playlist != null ? playlist.folder : null;
                            // With a folder, the asset name becomes folder + "/" + uri. For
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". Without
                            // a loaded playlist there is no folder.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + separator + fileName;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed in the package.
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            assetInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the info dialog shows what the item
                            // itself says.
                            if (uiHandler != null) {
                                uiHandler.post(new Audio239942_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask contentFetchTask = new FileInfoTask(listener);
                        pendingTrackInfoTask = contentFetchTask;
                        contentFetchTask.execute(item.source);
                    }
                }
            } else {
                // No pending item, for example after a restore without one, posts a message saying
                // the info cannot be shown.
                if (uiHandler != null) {
                    uiHandler.post(new Audio239942_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * On return from the write-settings screen, a pending sound request continues to the storage
     * step if access is now granted. If access is still denied, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means the
     * device has no phone radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the row is valid, and the
     * track is not a live stream. A ringtone additionally needs telephony. Each failed check shows
     * its own message. When all pass, SetRingtoneService gets the item, the playlist folder and
     * the type, and its result arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int recyclerItemPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state);
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(recyclerItemPosition)) {
                    item = playlist.getItem(recyclerItemPosition);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean hasPrivileges = hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                        if (hasPrivileges) {
                            Intent setRingtoneServiceIntent = new Intent(Audio239942.this, SetRingtoneService.class);
                            setRingtoneServiceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneServiceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneServiceIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneServiceIntent);
                        } else {
                            Toast.makeText(Audio239942.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio239942.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio239942.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio239942.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * With a title, the non-empty album, artist and year are appended in brackets. For example,
     * title Track, album A and artist B give Track (A, B). A URL item then gets a space and its
     * source. Without a title the source is used alone, and a non-empty result is wrapped in
     * listening_to.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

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
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.source;
                }
            } else {
                String url = item.source;
                if (url != null && url.length() > 0) {
                    text = item.source;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; an empty one stays empty.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

        return text;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Hands the screen's playlist to the service and plays its current index, or index 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getString(R.string.Audio239942_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239942");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the playlist's cursor moves back and the rows are redrawn;
                // nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same rule as previous: the service advances if it holds this playlist; otherwise
                // the cursor moves with MANUAL as the reason.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, and shows a
                // message for the new state.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        applyRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        applyRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        applyRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, which onCreateOptionsMenu replays.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop drops it. When the service holds this
     * playlist, the bar is enabled and filled from the service's duration and position, the title
     * is written if needed, the updater is scheduled while playing, and the play or pause button
     * is chosen. Otherwise every control resets to the no-track state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is stored, or the status is still no_track.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service shows as 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String currentText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String endText = TimeFormatter.format(duration);
                        setTotalTimeText(endText);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // Updates the UI every second.

                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set on every call. A drag seeks the service only while it still
                // holds this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause shows while the service is playing; setPlayPauseVisible checks the
                // playlist again.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilisecs) {
        Intent workerIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.action.LOAD", null, this, Audio239942_PlaylistManager.class);
        workerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239942_playlist.json");
        workerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilisecs);
        startService(workerIntent);
    }

    /**
     * The save intent carries only the file name, so the playlist is handed to the manager as its
     * current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent workerIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.action.SAVE", null, this, Audio239942_PlaylistManager.class);
        workerIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239942_playlist.json");
        Audio239942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(workerIntent);
    }

    /**
     * true shows pause and hides play, but only when the service holds this playlist. For example,
     * with another playlist playing, this screen still shows play.
     */
    private void setPlayPauseVisible(boolean greenButtonVisible) {
        greenButtonVisible = greenButtonVisible && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (greenButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (greenButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text survives into instance
     * state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Reposts itself every second while the service plays. It stops when the service stops
     * playing, when onStop has dropped the seek bar, or when the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String currentText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentText);
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000); // Updates the UI every second.
                }
            }
        }
    };

    /**
     * Starts the timer whose ticks toggle the current-time text's visibility.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the time view exists, and leaves the text visible so a pause does not end
     * with it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String endText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(endText);
        }
    }

    private void setCurrentTimeText(String currentText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    /**
     * False without a bound cache service or for an empty name; otherwise it checks the file at
     * the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Lets a new playlist take over from the one the service plays while keeping the current
     * track. A service playlist that is neither identical to the screen's old playlist nor the
     * same playlist as the new one leaves the service untouched. Otherwise the player state is
     * copied over, and the new playlist goes to the service with start position 0.
     */
    private void transferPlaybackState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // If the service plays the screen's old playlist unchanged, the index lookup is
                // skipped and only the player state is carried over.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the current track, looking it up in the new playlist if it moved.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The index is kept while the service's list still has the playing item there.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // source. For example, a track moved from index 4 to 6 ends up current at 6.
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfSource(currentItem.source);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A service with no playlist receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Identifies this screen to the base class as an Audio activity.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Empty body, and the base class's version is not called, so nothing runs when the user leaves
     * the app from here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that matches each track's cache state to the files on disk and to current
     * playback, and reports whether anything changed. activity must be set before execute, since
     * doInBackground reads the playlist and both services through it. onPostExecute redraws the
     * rows on the main thread.
     */
    final class CacheStateTask extends AsyncTask {
        Audio239942 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean saveCachedState = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, playback state is reconciled as well as cache files;
                // without it, only the saved and downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean currentTrackIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = currentTrackIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.source;
                            boolean isCurrentTrackItem = item.isSameItem(currentTrackItem);

                            // Only entries the cache service has loaded are checked.
                            if (activity.audioCacheService.isLoaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // A saved entry loses its flag when caching is off or its file is
                                // gone. A DOWNLOADED entry becomes saved if its file exists, and
                                // goes back to READY otherwise.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.cachedFileExists(itemUri))) {
                                        activity.audioCacheService.setSaved(itemUri, false);
                                        saveCachedState = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(itemUri)) {
                                        activity.audioCacheService.setSaved(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.READY);
                                    }
                                    saveCachedState = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // With auto-download on, a queued downloadable track that is not a
                                // live stream is downloaded now.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.source);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING)
                                        && !(currentTrackIsPlaying && isCurrentTrackItem)) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    saveCachedState = true;
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (currentTrackIsPlaying && isCurrentTrackItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    saveCachedState = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    saveCachedState = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.source;
                            if (activity.audioCacheService.isLoaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // Without the player, only the saved and downloaded flags are
                                // corrected; entries already consistent are skipped with continue,
                                // so they do not set the changed flag.
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.cachedFileExists(itemUri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(itemUri)) {
                                        activity.audioCacheService.setSaved(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.READY);
                                    }
                                }
                                saveCachedState = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }
            // The Boolean tells onPostExecute whether any cache entry was changed.
            return (new Boolean(saveCachedState));
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cachedStateWasChanged = (Boolean) result;
            if (!isCancelled() && cachedStateWasChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from the player's broadcasts. Every action is ignored unless the
     * service holds this playlist, so events for another screen's playlist do not touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other text or for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While preparing, the title shows the new track, pause is shown and the
                    // position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the time text blinking.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    // Stopped resets the bar and time and shows play. The title is blanked unless
                    // it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so each row's play indicator follows
                // the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, which defaults to 0.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A stopped service blanks the title instead of
                // showing stale text, unless no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title text; a broadcast without a message changes
                // nothing.
                String errorText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Every cache broadcast (status change, downloaded, deleted, loaded) redraws all rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (trackList != null && trackList.getAdapter() != null) {
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the shown one, keeps
     * the saved modes, and is reconciled with the service. A missing saved playlist leads to a new
     * expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before the playlist field is replaced. It is false when there is
                // no service, or when the service holds a different playlist; a service with no
                // playlist counts as playing the old one.
                boolean isPlayingOldPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlayingOldPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio239942_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = (playlistFromManager);
                    playlist.repeatMode = repeatMode; // Keep the existing setting.
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (isPlayingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Unlike the expanded case, the controls are refreshed and blinking resumes
                    // here if this playlist is paused.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                hideRefreshAction();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is built again from resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as the loaded case. There is no save here, because the expansion
                // was requested with SAVE_AFTER_EXPANDING, and the controls are not refreshed.
                boolean isPlayingOldPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlayingOldPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio239942_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = (playlistFromManager);
                    playlist.repeatMode = repeatMode; // Keep the existing setting.
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING hides
                // the refresh progress; saving and loading errors change nothing.
                String statusText = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for both the ringtone-set and error broadcasts, but takes no action on either.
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
}
