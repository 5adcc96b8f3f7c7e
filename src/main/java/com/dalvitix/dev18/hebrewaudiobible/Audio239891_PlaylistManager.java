/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save requests read, so an expand needs a load or
 * setCurrentPlaylist first. Every status change goes through setStatus, which also stores it in
 * shared preferences where the static getStatus helpers read it. Cancel requests act at once in
 * onStartCommand on the main thread, reaching the running job through the volatile cancelled,
 * storage and expander fields that onHandleIntent and the load and save helpers fill in.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 An {@link android.app.IntentService} subclass that loads, expands and saves the current playlist
 on a separate handler thread and reports the results as broadcasts.
 The last status is also kept in the shared preferences so other components can query it.
 */
public class Audio239891_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread and read by onDestroy on the main thread; volatile so that read
   * sees the latest value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcaster; // sends the result broadcasts

  /**
   * Static, so it outlives each service instance; IntentService stops itself once its queue is
   * empty, and the next request runs in a new instance that still sees this playlist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only in onStartCommand and never cleared, so it stays true for the rest of this instance's
   * life.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the current read or write so that cancel and onDestroy, on the main
   * thread, can mark it CANCELLED.
   */
  private volatile Playlist.PlaylistLoader storage;
  /**
   * Holds the expander of the current expand so that cancel and onDestroy can stop it.
   */
  private volatile Playlist.PlaylistExpander expander;

  public Audio239891_PlaylistManager() {
    super("Audio239891_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A write started while the status is SAVING is left to finish; any other read or write in
    // progress is marked cancelled before the service goes away.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting()))
      storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancellation is handled here because onStartCommand runs on the main thread while
      // onHandleIntent may be busy; a cancel queued behind the running job would only be seen
      // after that job ended. The intent is still passed on to super below, which queues it for
      // the empty ACTION_CANCEL branch.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (storage != null)
          storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles one load, expand or save request on the worker thread.
   * The outcome is stored as the status and sent as a broadcast.
   *
   * @param intent The value passed to {@link
   *               Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra the limit is DEFAULT_MAX_AGE_MILLISECS, one day; createLoadIntent sends
      // 0, which skips the age check.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      // A null or empty name ends as ERROR_LOADING with an error broadcast carrying that name.
      if (filename != null && !"".equals(filename)) {
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after the read returns, since a cancelled read comes back as null rather than
        // throwing; any of the three cancel marks turns the result into CANCELLED_LOADING.
        if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendError(filename, null);
        } else {
          if (playlist != null) { // loaded successfully
            // AudioService gets the new playlist before currentPlaylist is replaced and before the
            // broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, the last
            // also when the loader reported failure.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // Expansion starts from the playlist in currentPlaylist; with none, the request fails as
      // ERROR_EXPANDING with neither filename nor id in the broadcast.
      Playlist oldPlaylist = currentPlaylist;
      if (oldPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }
      String oldPlaylistId = null;
      int filesResId = 0;
      int titlesResId = 0;
      int descriptionsResId = 0;
      int trackTypesResId = 0;
      String filename = null;
      boolean saveAfterExpanding = false;

      oldPlaylistId = oldPlaylist.id;
      // Each missing id defaults to 0; all four must name string-array resources, since
      // getStringArray throws Resources.NotFoundException for an unknown id.
      filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      trackTypesResId = intent.getIntExtra(Audio239891_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
      filename = intent.getStringExtra(Audio239891_PlaylistManager.EXTRA_FILENAME);
      // The flag counts only when the name isn't empty, but a missing (null) name still passes
      // this test. Example: filename null with the flag true gives saveAfterExpanding true, and
      // savePlaylist then sees null and reports ERROR_SAVING.
      saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, oldPlaylist.id);
        return;
      } else {
        Resources res = getResources();
        if (res != null) {
          String[] filePaths = null;
          String[] titles = null;
          String[] descriptions = null;
          String[] trackTypeStrs = null;
          // Stored in the field before tracks are added so a cancel arriving during addTracks can
          // reach it.
          expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.timestamp);
          if (expander != null) { // initialized successfully
            filePaths = res.getStringArray(filesResId);
            titles = res.getStringArray(titlesResId);
            descriptions = res.getStringArray(descriptionsResId);
            trackTypeStrs = res.getStringArray(trackTypesResId);
            // The old playlist's track settings are copied to the expanded playlist.
            expander.filesPerForwardButtonPress = oldPlaylist.filesPerForwardButtonPress;
            expander.repeatMode = oldPlaylist.repeatMode;
            expander.userDirectoryForTracks = oldPlaylist.userDirectoryForTracks;
            expander.externalStorageDirectoryName = oldPlaylist.externalStorageDirectoryName;
            expander.ownerClass = oldPlaylist.ownerClass;
            playlist = expander.addTracks(filePaths, titles, descriptions, trackTypeStrs).build();
          }
        }
      }
      // Checked again because a cancel may have come in while the tracks were being added.
      if (cancelled || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, oldPlaylistId);
      } else if (playlist != null) { // expanded successfully
        setStatus(PlaylistStatus.EXPANDED);
        // Called with the expanded playlist before currentPlaylist is replaced.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
        // Saving follows the expanded broadcast, so listeners already hold the new playlist id;
        // savePlaylist then moves the status from EXPANDED through SAVING to SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(playlist, filename);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, oldPlaylistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever is current; if nothing was loaded or expanded yet, savePlaylist reports
      // ERROR_SAVING.
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
    }
  }

  /**
   * Reads the playlist from the given file. Returns null if the file is missing,
   * unreadable, older than maxAgeMillis (when that is positive) or the read was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // A fresh loader per request, published in storage so a cancel can set its state while read is
    // running.
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // The clock is read before read, so time spent reading doesn't count toward the age.
        final long now = System.currentTimeMillis();
        storage.read(this, filename);
        // A cancelled read that didn't fail returns null with the status still LOADING;
        // onHandleIntent then reports CANCELLED_LOADING.
        if (storage.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (storage.isCancelled() || storage.hasFailed())
          return playlist;
        final long age = now - storage.timestamp;
        // With maxAgeMillis 86,400,000 and a file stamped two hours ago, age is 7,200,000, so
        // FRESH; a stamp later than now gives a negative age and STALE; maxAgeMillis of 0 or less
        // accepts any stamp.
        if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
          playlist = storage.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        } else
          setStatus(PlaylistStatus.STALE);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty name, fails as ERROR_SAVING without touching storage.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces storage, so during the write onDestroy finds it writing but skips it while the
    // status is SAVING.
    storage = new Playlist.PlaylistLoader(playlist);
    if (storage == null)
      return;
    try {
      storage.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
    }
  }

  /**
   * Every status change goes through here; commit stores the preference before returning, so a
   * getStatus call from another component sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SHARED_PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN until a status has been stored; the value lives in preferences, so it outlasts
   * the service instance that wrote it.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * These helpers report the last stored status, not whether a service is running; a status such
   * as EXPANDING stays until the next setStatus.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Creates an intent that asks this service to load the playlist from the given file,
   * whatever its age.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Explicit intent aimed at this service; a max age of 0 turns the age check off, so a file of
    // any age is loaded.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio239891_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;

  }

  /**
   * Reports the current status, so each caller sets the status first; filename and playlist id are
   * added only when not null.
   */
  private void sendError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private static String getSharedPreferencesName() {
    return "com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager";
  }

  public static String getActionPrefix() {
    return "com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.";
  }

  /**
   * The first four are request actions for startService; the rest are broadcast actions sent
   * through LocalBroadcastManager, so only receivers registered with it in this process get them.
   */
  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
  public static final String ACTION_PLAYLIST_LOADED= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  public static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      Audio239891_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = Audio239891_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

  public static final String SHARED_PREF_STATUS = "STATUS";

  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used when a load intent lacks the max-age extra.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
}
