/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL action intents. A load reads a playlist file and keeps
 * it only if it is not too old. An expand builds a full playlist from the held playlist plus four
 * string-array resources, and can save the result afterwards. Each request's outcome goes to
 * AudioService callbacks and to local broadcasts. Both paths replace the static current playlist,
 * and every status change is also written to private shared preferences so other components can
 * poll it. A CANCEL is acted on as soon as it arrives, on the main thread, stopping the loader or
 * expander that is running.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading/saving/expanding
 * {@link Playlist}s in a background thread.
 */
public class Audio41101_PlaylistManager extends IntentService {
    // The currently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus also persists each new value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and checked by the worker after loading
     * and before and after expanding.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, so it refers to the most recent one; onStartCommand and
     * onDestroy cancel through it by setting its state.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    // The event intent sender.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * The string names the IntentService worker thread, which handles the queued intents one after
     * another.
     */
    public Audio41101_PlaylistManager() {
        super("Audio41101_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.PLAYLIST_SAVED"; the extra keys are fixed strings not built from it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    @Override
    public void onDestroy() {
        // A loader still reading, or writing for anything but a save, is cancelled. While the
        // status is SAVING the write is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
          (loader.isReading() || loader.isWriting())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    /**
     * Overridden to handle cancel requests as soon as they arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle intent control messages for this service.
        if (intent != null &&
        (getActionPrefix() + "action.CANCEL").equals(intent
          .getAction())) {
            // This runs on the main thread before super queues the intent, so work already running
            // on the worker sees the flag and the cancelled loader or expander without waiting its
            // turn. The queued CANCEL later reaches onHandleIntent, which does nothing with it.
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name tells receivers which failure this was, for example ERROR_LOADING,
     * CANCELLED_EXPANDING or ERROR_SAVING. The filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String
      playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", this.status
          .name());
        if (filename != null) {
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID",
              playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals
              (action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                  "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, which is 24 hours;
                // createLoadIntent passes 0 instead, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(
                  "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return; // nothing more to do here
                }

                // Load the playlist.
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                // If cancelled, stop doing stuff now.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return; // nothing more to do here
                }

                // If failed loading, stop doing stuff now.
                if (playlist == null) {
                    // Here the status that loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, travels with the broadcast so receivers can tell why nothing
                    // was loaded.
                    Intent eventIntent = new Intent();
                    eventIntent.setAction(getActionPrefix() +
                      "broadcast.PLAYLIST_NOT_LOADED");
                    eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    eventIntent.putExtra(
                      "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS",
                      this.status.name());
                    eventIntent.putExtra(
                      "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                      filename);
                    localBroadcastManager.sendBroadcast(eventIntent);
                    return; // nothing more to do here
                }

                // Send event intent!
                if (playlist != null) {
                    // AudioService gets the playlist before it becomes the current playlist and
                    // before the LOADED broadcast is sent. The status stays FRESH after a
                    // successful load.
                    AudioService.onPlaylistLoaded(playlist);
                    Intent eventIntent = new Intent();
                    eventIntent.setAction(getActionPrefix() +
                      "broadcast.PLAYLIST_LOADED");
                    eventIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Save current playlist information statically in this class.
                    Audio41101_PlaylistManager.currentPlaylist = playlist;

                    // Broadcast the result to whoever's listening!
                    eventIntent.putExtra(
                      "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                      filename);
                    eventIntent.putExtra(
                      "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                      playlist.id);
                    localBroadcastManager.sendBroadcast(eventIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expansion needs a playlist that an earlier load, expand or setCurrentPlaylist
                // call has stored; without one it fails with ERROR_EXPANDING.
                Playlist compressedPlaylist = Audio41101_PlaylistManager
                    .getCurrentPlaylist();
                if (compressedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return; // nothing more to do here
                }
                final String playlistId = compressedPlaylist.id;

                // All four resource ids must be supplied as string-array resources, because an
                // absent extra leaves 0, which Resources.getStringArray does not accept as a valid
                // resource id.
                final int filesResourceId = intent.getIntExtra
                  ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                  0);
                final int titlesResourceId = intent.getIntExtra
                  ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                  0);
                final int descriptionsResourceId = intent.getIntExtra
                  ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
                final int trackTypesResourceId = intent.getIntExtra
                  ("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);

                final String filename = intent.getStringExtra(
                  "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // Only an empty filename rules out saving here. A null filename with the flag true
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(
                  "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);

                // Expand the playlist (if not cancelled).
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, compressedPlaylist.id);
                    return; // nothing more to do here
                } else if (compressedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in a field so that a CANCEL or onDestroy on the
                        // main thread can stop it while build() runs.
                        this.expander = new PlaylistExpander(
                          compressedPlaylist.id, compressedPlaylist.timestamp);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray
                              (filesResourceId);
                            final String[] titles = resources.getStringArray
                              (titlesResourceId);
                            final String[] descriptions = resources
                              .getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources
                              .getStringArray(trackTypesResourceId);
                            // The track folder settings come from the compressed playlist and
                            // are set before build() runs.
                            this.expander
                              .filesPerForwardButtonPress = compressedPlaylist.filesPerForwardButtonPress;
                            this.expander
                              .systemDirectoriesForTracks = compressedPlaylist.systemDirectoriesForTracks;
                            this.expander
                              .userDirectoryForTracks = compressedPlaylist.userDirectoryForTracks;
                            this.expander
                              .externalStorageDirectoryName = compressedPlaylist.externalStorageDirectoryName;
                            this.expander.ownerClass = compressedPlaylist.ownerClass;
                            playlist = this.expander.addTracks(files, titles,
                              descriptions, trackTypes).build();
                        }
                    }
                }

                // If cancelled or expansion failed, stop doing stuff now.
                if (cancelled || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return; // nothing more to do here
                } else if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return; // nothing more to do here
                } else {
                    this.setStatus(PlaylistStatus.EXPANDED);
                }

                // Receives the expanded playlist, before currentPlaylist is replaced by it.
                AudioService.onPlaylistExpanded(playlist);

                // Send the playlist_expanded event intent!
                if (playlist != null) {
                    Intent eventIntent = new Intent();
                    eventIntent.setAction(getActionPrefix() +
                      "broadcast.PLAYLIST_EXPANDED");
                    eventIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Save current playlist information statically in this class.
                    Audio41101_PlaylistManager.currentPlaylist = playlist;

                    // Set extra information for the event intent!
                    eventIntent.putExtra(
                      "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                      playlist.id);
                    localBroadcastManager.sendBroadcast(eventIntent);
                }

                // If necessary, save the playlist as well.
                if (saveAfterExpanding) {
                    // The save runs only after the EXPANDED broadcast, so receivers see the
                    // expanded playlist before a SAVED or ERROR_SAVING result arrives.
                    this.savePlaylist(playlist, filename);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);

                // SAVE writes whichever playlist is currently held, loaded or expanded. With none
                // held, savePlaylist reports ERROR_SAVING.
                Playlist currentPlaylist = Audio41101_PlaylistManager
                    .getCurrentPlaylist();

                final String filename = intent.getStringExtra(
                  "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

                this.savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the playlist if it's newer than the timeout.
     *
     * @param filename         the filename of the playlist to load
     * @param maxAgeMillisecs  the maximum age of older caches in milliseconds
     * @return the playlist {@code null} on failure
     */
    private Playlist loadPlaylist(final String filename, final long
      maxAgeMillisecs) {
        // The new loader replaces the field before reading, so a cancel that arrives during read()
        // reaches this load.
        this.loader = new PlaylistLoader();
        Playlist playlist = null;
        try {
            if (loader != null) {
                // The clock is read before the file is read, so the read's duration does not count
                // toward the cache's age.
                final long timenow = System.currentTimeMillis();

                loader.read(this, filename);

                // Stop if loading was cancelled or failed.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failed read sets ERROR_LOADING; on cancel the status is left for
                    // onHandleIntent to set.
                    if (!loader.isCancelled()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Use existing cache only if its age doesn't exceed max allowed age.
                final long age = timenow - loader.timestamp;
                if (maxAgeMillisecs > 0 &&
                  (age < 0 || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is caught before the general IOException case so it gets the separate
            // NOT_FOUND status.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves the playlist to a file with the given name.
     *
     * @param playlist the playlist to save
     * @param filename the name of the playlist's file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename and an empty filename all skip the write and fall
        // through to ERROR_SAVING, as an IOException from write() does.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing, and the field is replaced so
            // onDestroy sees this write; with the status at SAVING it is not cancelled there.
            this.loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                Intent eventIntent = new Intent();
                eventIntent.setAction(getActionPrefix() +
                  "broadcast.PLAYLIST_SAVED");
                eventIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set extra information for the event intent!
                eventIntent.putExtra(
                  "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                  filename);
                localBroadcastManager.sendBroadcast(eventIntent);

                return; // success!
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The playlist is held in a static field, so it outlives a service instance and is shared with
     * any code in the app that calls these two methods.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio41101_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit() writes the value synchronously before the worker continues, so getStatus called
        // from elsewhere in the app sees each step in order.
        final SharedPreferences sp = getSharedPreferences(
          "com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager",
          Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it needs no running service. With
     * nothing stored yet it returns UNKNOWN, and a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(
          "com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager",
          Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            currentStatus = PlaylistStatus.valueOf(sp.getString
              ("STATUS", currentStatus.name()));
        }
        return currentStatus;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true only while a load or expand is in progress, or when one of them was the last
     * status written.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String
      filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
          null, context, Audio41101_PlaylistManager.class);
        intent.putExtra(
          "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
          "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
