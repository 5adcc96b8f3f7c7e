/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a file through a
 * PlaylistLoader and turns it into a Playlist unless it is older than the allowed age. An expand
 * adds tracks from string-array resources to the current playlist through a PlaylistExpander and
 * may then save it, while a save writes the current playlist through a PlaylistLoader. The static
 * current playlist links these steps, since expand and save work on whatever the last successful
 * load or expand stored. Every status change is also written to private SharedPreferences so other
 * components can query progress through the static helpers.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41088_PlaylistManager extends IntentService {
  /**
   * Last status set by setStatus, read by broadcastError and onDestroy; volatile because the
   * worker thread writes it while the main thread may read it.
   */
  private volatile PlaylistStatus    status;

  /**
   * Set by a CANCEL intent on the main thread and checked by the worker between the steps of a
   * load or expand.
   */
  private volatile boolean cancelled;
  /**
   * Loader and expander of the request in progress, kept so the main thread can cancel them; each
   * new load, expand or save replaces them.
   */
  private volatile Playlist.PlaylistLoader    loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Shared by all instances and callers; replaced after a successful load or expand and read by
   * EXPAND and SAVE requests.
   */
  private static Playlist    currentPlaylist;

  private LocalBroadcastManager  broadcaster;


  public Audio41088_PlaylistManager() {
    super("Audio41088_PlaylistManager");
    // Only the field starts as UNKNOWN; the status stored in preferences is left as it was until
    // the first request sets one.
    status = PlaylistStatus.UNKNOWN;
  }


  /**
   * <p>Sets the current {@link Playlist}.</p>
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // Replaces what later EXPAND and SAVE requests work on, without any status change or
    // broadcast.
    currentPlaylist = playlist;
  }


  /**
   * <p>Gets the current {@link Playlist}.</p>
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  @Override public void onCreate() {
    super.onCreate();
    // onCreate runs before onStartCommand, so the broadcaster exists before any intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }


  @Override public void onDestroy() {
    // While a save is in progress its loader is not marked cancelled, whereas a load's read or
    // write is; the expander is cancelled either way.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null)
        if (loader.isReading() || loader.isWriting())
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (expander != null)
      if (expander.isPending() || expander.isRunning())
        expander.cancel();

    super.onDestroy();
  }


  @Override public int onStartCommand(Intent intent, int flags, final int startId) {
    // CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents one
    // by one and would only see it after the current load or expand finished.
    if (
        intent != null &&
        "com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.action.CANCEL".equals(intent.getAction())
    ) {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The intent is still queued, CANCEL included, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Dispatches on the action; the LOAD, EXPAND and SAVE branches each return once their broadcasts
   * are sent, so at most one branch runs per intent.
   */
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
        long expirationInMs = intent.getLongExtra(
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  // one day by default
        // A missing or empty name fails at once with ERROR_LOADING, without trying to read.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, expirationInMs);
        // Checked after the load returns, so a cancellation reports CANCELLED_LOADING even if a
        // playlist was produced.
        if (cancelled || (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())
        ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (playlist != null) {
            // AudioService gets the playlist before it becomes the current playlist and before the
            // broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            // The status set by loadPlaylist, such as STALE or NOT_FOUND, goes with this broadcast
            // so receivers can tell the reasons apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        return;
      }

      if ("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The local copy keeps this expansion on one playlist even if the static field changes
        // meanwhile; with none loaded the expansion fails with ERROR_EXPANDING.
        Playlist playlistCopy = currentPlaylist;
        String currentPlaylistName;
        if (playlistCopy != null)
          currentPlaylistName = playlistCopy.id;
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        boolean saveAfterExpanding = false;
        Playlist playlist = null;

        // Resource ids of four string arrays passed in this order to addTracks.
        int filesResId  = intent.getIntExtra(    "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",     0);
        int titlesResId = intent.getIntExtra(    "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",    0);
        int descsResId  = intent.getIntExtra(    "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResId  = intent.getIntExtra(    "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String destFilename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
        // Saving happens only with the SAVE_AFTER_EXPANDING flag; a null filename passes this
        // test, but savePlaylist then rejects it with ERROR_SAVING.
        if (! "".equals(destFilename))
          if (intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            saveAfterExpanding = true;

        // a cancelled expansion stops here
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistCopy.id);
          return;
        } else if (playlistCopy != null) {
          Resources res = getResources();
          if (res != null) {
            // The expander starts from the current playlist's id and timestamp and copies its
            // directory, forward-button and owner settings, so the built playlist keeps them.
            expander = new Playlist.PlaylistExpander(playlistCopy.id, playlistCopy.timestamp);
            if (expander != null) {
              String[] files  = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descs  = res.getStringArray(descsResId);
              String[] types  = res.getStringArray(typesResId);
              expander.filesPerForwardButtonPress = playlistCopy.filesPerForwardButtonPress;
              expander.systemDirectoriesForTracks = playlistCopy.systemDirectoriesForTracks;
              expander.userDirectoryForTracks = playlistCopy.userDirectoryForTracks;
              expander.externalStorageDirectoryName = playlistCopy.externalStorageDirectoryName;
              expander.ownerClass = playlistCopy.ownerClass;
              playlist = expander.addTracks(files, titles, descs, types).build();
            }
          }
        }

        // Checked again because a CANCEL can arrive while addTracks or build runs.
        if (cancelled || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistName);
          return;
        }

        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Becoming current here makes later EXPAND or SAVE requests work on the expanded
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // Saving runs within this same intent, so status moves from EXPANDED to SAVING and then
          // SAVED or ERROR_SAVING, each with its own broadcast.
          if (saveAfterExpanding)
            savePlaylist(playlist, destFilename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistName);
        }
        return;
      }

      if ("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String destFilename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
        // Saves whatever is current; a null playlist or a null or empty name gives ERROR_SAVING.
        savePlaylist(currentPlaylist, destFilename);
        return;
      }

      if ("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.action.CANCEL".equals(action))
        return;
    }
  }


  /**
   * Returns a playlist only when the read neither fails nor is cancelled and the file passes the
   * age test; other outcomes leave the reason in status. Example: loadTime 10,000, stored
   * timestamp 4,000 and a limit of 5,000 give an age of 6,000, so STALE and null. A timestamp
   * later than loadTime gives a negative age, also STALE. A limit of 0 or less skips the age test.
   */
  private Playlist loadPlaylist(String filePath, long expirationInMs) {
    Playlist playlist = null;
    try {
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
        // Taken before reading so the time the read takes doesn't count toward the playlist's age.
        long loadTime = System.currentTimeMillis();
        loader.read(this, filePath);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long playlistAge = loadTime - loader.timestamp;
          if (expirationInMs > 0 && (playlistAge < 0 || playlistAge > expirationInMs))
            setStatus(PlaylistStatus.STALE);
          else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException notFoundEx) {
      // This catch must stay before the IOException one, as FileNotFoundException is a subclass of
      // it; a missing file reports NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioEx) {
      ioEx.printStackTrace();
      setStatus( PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }


  /**
   * Writes through a loader built from the playlist and broadcasts PLAYLIST_SAVED; a null
   * playlist, a null or empty name, or a failed write falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String destFilename) {
    if ( playlist != null && destFilename != null && ! "".equals(destFilename) ) {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so CANCEL and onDestroy can reach it, though onDestroy leaves it alone
      // while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.write(this, destFilename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", destFilename);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(destFilename, null);
  }


  /**
   * commit writes synchronously, so the stored status is already updated when any broadcast that
   * follows is sent and a receiver calls getStatus.
   */
  private void setStatus(PlaylistStatus requestedStatus) {
    this.status = requestedStatus;
    SharedPreferences status_prefs = getSharedPreferences(
        "com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager", Context.MODE_PRIVATE);
    if (status_prefs != null) {
      SharedPreferences.Editor status_prefs_editor = status_prefs.edit();
      if (status_prefs_editor != null) {
        status_prefs_editor.putString("STATUS", requestedStatus.name());
        status_prefs_editor.commit();
      }
    }
  }


  /**
   * Lets any component check progress from the stored status; gives UNKNOWN when nothing is stored
   * yet, and valueOf throws if the stored text matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences status_prefs = contextWrapper.getSharedPreferences(
        "com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager",  Context.MODE_PRIVATE);
    if (status_prefs != null && status_prefs.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(status_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }


  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.EXPANDING;
  }


  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }


  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }


  /**
   * A max age of 0 turns off the age test in loadPlaylist, so the file loads however old it is.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.action.LOAD",
        null, context, Audio41088_PlaylistManager.class);
    i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", playlistFilename);
    i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }


  /**
   * Carries the current status name so receivers learn which step failed; the filename and id
   * extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
    if (playlistID != null)
      broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    broadcaster.sendBroadcast(broadcastIntent);
  }


  /**
   * Common prefix of this service's action and broadcast names; the extra keys use a different
   * prefix.
   */
  public static String getActionPrefix() { return "com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager."; }
}
