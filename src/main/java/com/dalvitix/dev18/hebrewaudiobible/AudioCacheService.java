/*
 * Keeps a per-file map of downloaded audio items in memory and coordinates the helper services
 * that download files (FileDownloader), write and read the map (AudioCacheSaver,
 * AudioCacheLoader), and record downloads for a map that is not current (AudioCacheUpdater).
 * Requests arrive as start intents in onStartCommand or as direct calls through the binder.
 * Results come back as local broadcasts to four receivers that onCreate registers. Those receivers
 * update the current map in `cache`, rebroadcast under the AudioCache action names, and lower a
 * download counter that controls the foreground notification. Maps are also kept by file name in a
 * process-wide static map. The loader, the saver and the download paths all read and write
 * `cache`, `currentFilename`, the saving and loading guards, and the change and save timestamps.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a started service, where each intent action maps to one operation, and as a bound
 * service, where the same operations are public methods. Every callback runs through
 * LocalBroadcastManager, so all traffic stays inside the app process.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

    /** The cache file that the audio sections make current (setCurrentFile). */
    static final String SECTIONS_CACHE_FILE = "audio_cache.dat";

    /**
     * Name of the file the map in `cache` belongs to. Empty means no file has been chosen yet; in
     * that case setCurrentFile merges the working map into the first file's map instead of saving
     * it under an old name.
     */
    private String currentFilename = "";
    /**
     * Consumed when a save ends: the saver receiver, on SAVED, CANCELLED or ERROR, passes a
     * non-empty value to startLoader and clears it. startLoader also clears it when it starts a
     * load for that same name.
     */
    private String pendingFilename = "";

    /**
     * Number of downloads started by enqueueDownload that have not yet reported DOWNLOADED,
     * CANCELLED or ERROR. The completion paths clamp it at zero, then flush the map and leave the
     * foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is created lazily and reset to null when its last
     * entry is removed. isDownloading reads it so that enqueueDownload never starts a second
     * download for a URI already listed.
     */
    private Set<String> downloadingSet;

    /**
     * Name the saver is writing, or empty when no save is outstanding. startSaver refuses another
     * save under the same name until a saver broadcast for that name clears this field.
     */
    private String savingFile;
    /**
     * Name the loader is reading, or empty. startLoader refuses to start a second load of the same
     * name, and the loader receiver clears the field when that load ends.
     */
    private String loadingFile;
    /**
     * Set on every status change and on each merged load. isChanged compares it with lastSaveTime
     * to decide whether the map needs saving.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save that succeeded, not its finish time. Changes made
     * while a save runs therefore still count as unsaved afterwards.
     */
    private long lastSaveTime;
    /**
     * Recorded by startSaver just before the saver starts. It is copied into lastSaveTime only
     * when SAVED arrives for the same name.
     */
    private long savingStartTime;

    // events and listeners

    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        // Turns the outcome of a delete done by AudioCacheMap into a local broadcast. Success
        // sends DELETED with the URI and path; failure sends ERROR whose message names the path
        // that could not be removed.
        public final void onFileDeleted(String maybeUri, String maybePath, boolean success) {
            if (success) {
                broadcastDeleted(maybeUri, maybePath);
            } else {
                broadcastErrorMessage(maybeUri, getString(R.string.unable_to_delete_file, maybePath));
            }
        }
    };

    // records the time of the change, broadcasts it and forwards it to the listener
    private StatusListener listener;
    /**
     * Installed as the status listener on each map this service makes current, in onCreate,
     * switchCache and mergeCache. Every status change therefore reaches both the broadcast and the
     * optional outside listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileOrUri, CacheItem.CacheState status) {
            // Stamping the time here is what makes isChanged report true, so that flushCache and
            // ONLY_IF_CHANGED saves pick up the change.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum's name(), so the extra is a plain string rather than
            // a serialized enum.
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.STATUS", status.name());
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILE", fileOrUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fileOrUri, status);
            }
        }
    };

    // last segment of a path
    private static String getFileName(String uri) {
        // A null input yields an empty string, which the progress notification then shows as blank
        // text.
        if (uri == null) {
            return "";
        }
        // A backslash is only searched when the path has no slash at all. For example "dir\x.mp3"
        // gives "x.mp3", "a/b\c.mp3" gives "b\c.mp3", and "x.mp3" comes back unchanged.
        int pos = uri.lastIndexOf('/');
        if (pos < 0) {
            pos = uri.lastIndexOf('\\');
        }
        if (pos >= 0) {
            return uri.substring(pos + 1);
        } else {
            return uri;
        }
    }

    /**
     * Obtained in onCreate. Progress updates post through it under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so startForeground and every progress update edit one notification.
     * The channel id matches the channel created in onCreate on API 26 and up, and
     * setOnlyAlertOnce keeps repeated progress posts silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Each receiver is null until onCreate registers it and is set back to null by onDestroy after
     * unregistering. The null checks in both places rely on this.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate. All broadcasts sent or received here go through it, so none of them
     * leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The field initializer creates a working map before onCreate runs. The status listener is
     * attached only in onCreate, so changes made before that are not broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    public AudioCacheService() {
        super();
    }

    /**
     * Sets up storage, the notification channel and the current map, then registers the four
     * receivers. localBroadcastManager is obtained first because every registration and broadcast
     * below depends on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Downloads go to the app's cache folder.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one must exist before startForeground
        // posts on "audio_cache". It is low importance, hidden on the lock screen, and has no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY instance is replaced by a map of this service's own, so setting the
        // status listener below never alters EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = statusListener;

        // Listens for the five FileDownloader outcomes. Progress and completion for every download
        // come back through this receiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Registers for the three saver outcomes. savingFile starts empty so that the first
        // startSaver call is accepted.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        // Registers for the four loader outcomes. loadingFile starts empty so that the first
        // startLoader call is accepted.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Registers for the three AudioCacheUpdater outcomes, which report downloads recorded into
        // a map that is not current.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START does nothing beyond keeping the service started, and
     * SET_ITEM has no handling. SAVE_CACHE and LOAD_CACHE fall back to currentFilename, while
     * DOWNLOAD and DELETE read a URI extra. START_NOT_STICKY means the system does not recreate
     * the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
            // For example, SAVE_CACHE with no FILENAME while "x.dat" is current saves to "x.dat".
            // If both names are empty, startSaver rejects the empty name and nothing happens.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // use the current filename
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
            // since the start of the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores the call if the same name is already loading.
            startLoader(filename);
        } else if (action.equals("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD")) {
            // The extras pass unchanged to enqueueDownload. The autoplay PendingIntent rides along
            // in the downloader intent and is fired only after DOWNLOADED arrives.
            String fromUri = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplay_intent);
        } else if (action.equals("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI");
            deleteDownload(fromUri);
        }

        return START_NOT_STICKY;
    }

    // in-memory caches by file name

    private static Map<String, AudioCacheMap> cachedCaches;
    /**
     * Creates the ConcurrentHashMap on first use. Because the field is static, stored maps outlive
     * a single service instance within the process, and the helper services can reach a map by its
     * file name.
     */
    private static Map<String, AudioCacheMap> getCachedCaches() {
        if (cachedCaches == null) {
            cachedCaches = new ConcurrentHashMap<>();
        }
        return cachedCaches;
    }
    /**
     * Does nothing for an empty name or before the static map exists.
     */
    private static void removeFromCachedCaches(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cachedCaches != null) {
                cachedCaches.remove(filename);
            }
        }
    }
    /**
     * A null map removes the entry instead of storing null, and an empty name is ignored. Unlike
     * getCacheMap, this creates the static map when needed.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            Map<String, AudioCacheMap> cachedCaches = getCachedCaches();
            if (cachedCaches != null) {
                if (map != null) {
                    cachedCaches.put(filename, map);
                } else {
                    removeFromCachedCaches(filename);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, when the static map was never created, or when the name has
     * no entry. It never creates the static map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cachedCaches != null) {
                return cachedCaches.get(filename);
            }
        }
        return null;
    }

    /**
     * Stores "notfound_" plus the file name as true in the "AudioCacheService" preferences.
     * apply() writes asynchronously. mergeAndDeleteCache reads this flag so it does not start
     * loads for files known to be absent.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver
     * then calls mergeCache when LOADED arrives, or sets the not-found flag on FILE_NOT_FOUND. An
     * empty name does nothing.
     */
    public final void mergeAndDeleteCache(String mergeAndDeleteFilename) {
        if (mergeAndDeleteFilename.length() > 0) {
            boolean isNotFound = false;

            if (mergeAndDeleteFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + mergeAndDeleteFilename, false);
                }
            }
            // The current file is excluded because merging a map into itself and then deleting its
            // stored file would lose it.
            if (!isNotFound && !mergeAndDeleteFilename.equals(currentFilename)) {
                Context context = this;
                Intent intent = new Intent(context, AudioCacheLoader.class);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME", mergeAndDeleteFilename);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If there is no in-memory map for the file, a fresh map becomes current at once and a load is
     * started; with download set, it holds the working map's items. When the loader reports LOADED
     * for the still-current file, switchCache is
     * called again with download set to true, which merges this working map into whatever is then
     * stored.
     */
    private void switchCache(String newFilename, boolean download) {
        // Looks the name up only in the in-memory static map. Whether a stored file exists on disk
        // is decided later, by the loader.
        AudioCacheMap existingCache = getCacheMap(newFilename);
        if (existingCache == null) {
            // just create a fresh cache, there wasn't any info
            AudioCacheMap workingCache = cache;
            // The old working map is dropped unless download is true, in which case its items are
            // copied into the fresh map. Items recorded before a file was chosen carry over this
            // way.
            cache = new AudioCacheMap(mapListener);
            if (download && workingCache != null) {
                cache.mergeFrom(workingCache);
            }
            cache.statusListener = statusListener;
            // Registering the fresh map before the load starts means a later switchCache for this
            // name takes the else branch and reuses or merges into the stored map.
            putCacheMap(newFilename, cache);
            startLoader(newFilename);
        } else {
            // The stored map may lack this service's listeners, because onDestroy clears them on
            // the map it releases. They are attached before the map becomes current so that its
            // changes are broadcast.
            existingCache.deleteListener = mapListener;
            existingCache.statusListener = statusListener;
            if (download) {
                // The identity check keeps a map from being merged into itself when the stored map
                // already is the working map.
                if (cache != null && existingCache != cache) {
                    // merge the working cache into the stored one
                    existingCache.mergeFrom(cache);
                }
            }
            cache = existingCache;
        }

        // Set in both branches, so receivers that compare AUDIO_CACHE_FILENAME or FILENAME against
        // currentFilename now treat the new file as current.
        currentFilename = newFilename;
    }

    /**
     * Handles three cases, and an empty name is ignored. The same name as now does nothing. With
     * another file current, that file's map is stored and saved, then the new map is reused or
     * loaded without merging. With no file current yet, the working map is merged into the new
     * file's map. For example, current "a.dat" and a call with "b.dat": "a.dat" is saved, then
     * "b.dat" becomes current.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    // unchanged
                    return; // done
                } else if (currentFilename != null && currentFilename.length() > 0) { // switching
                    // Keeping the old map in memory lets a later switch back reuse it without
                    // reloading. The save then writes it while the next map takes over.
                    putCacheMap(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    // no current file yet, so the working cache is merged into the new file's cache
                    switchCache(filename, true);
                    return;
                }
            }

            // Also reached when cache is null; no merge is requested because there is no working
            // map to carry over.
            switchCache(filename, false);
        }
    }

    // the AudioCacheSaver handles saving
    private void saveCache(String filename) {
        // Always hands the current map to startSaver, whatever name is given. The name only
        // decides which file the current map is written to.
        startSaver(filename, cache);
    }
    // saves the current cache if it changed since the last save
    private void flushCache() {
        // Saves under currentFilename only when isChanged is true. onDestroy and the last
        // finishing download call it, so unsaved status changes are written out.
        if (isChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }
    /**
     * Example: a save starts at time 1000, a status change lands at 1005, then SAVED arrives.
     * lastSaveTime becomes 1000, which is still below 1005, so this returns true and a later flush
     * saves again.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Skips an empty name, a null map, or a name whose save is still running.
     * ContextCompat.startForegroundService calls startForegroundService on API 26 and up, which
     * requires the saver to enter the foreground promptly.
     */
    private void startSaver(String filename, AudioCacheMap savingCache) {
        if (filename != null && filename.length() > 0 && savingCache != null && !filename.equals(savingFile)) {
            Context context = this;
            Intent intent = new Intent(context, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is first stored under that name in
            // the static map, where it can be found by name.
            putCacheMap(filename, savingCache);
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME", filename);
            savingFile = filename;
            // Recorded before the saver starts. On SAVED this becomes lastSaveTime, so any change
            // made after this moment keeps isChanged true.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(context, intent);
        }
    }

    // the AudioCacheLoader handles loading
    final void startLoader(String filename) {
        // A second request for the name already loading is dropped. The guard is released only by
        // the loader receiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Context context = this;
            Intent intent = new Intent(context, AudioCacheLoader.class);
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // Starting the pending file here means the saver receiver will not start it a second
            // time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Created lazily as an ArraySet. Adding an existing URI leaves a single entry, so the
     * DOWNLOADING event can mark again without duplicates.
     */
    private void markDownloading(String downloadUri) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(downloadUri);
    }

    /**
     * False for a null URI or when nothing is in flight, since the set is null once empty.
     */
    final boolean isDownloading(String downloadUri) {
        return (downloadingSet != null && downloadUri != null && downloadingSet.contains(downloadUri));
    }

    /**
     * Starts a download with no overwrite and no autoplay, using the same rules and return value
     * as enqueueDownload.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when a download starts, when one is already running for the URI, or when the
     * file is already present. Returns false for an empty URI, when there is no current map, or
     * when CacheSettings reports caching disabled. Only the path that starts a download changes
     * the counter and the foreground state.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        if (!isDownloading(fromUri)) {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // Downloads when overwrite is requested, when the URI is not recorded, or when the
                // recorded path no longer exists on disk. Otherwise the existing file is reported
                // as ready.
                if (overwrite || !cache.isInCache(fromUri) || !new File(cache.getPath(fromUri)).exists()) {
                    if (CacheSettings.isEnabled()) {
                        // The text is cleared so that a file name left from an earlier progress
                        // update is not shown for the new download.
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The counter and the foreground state go up together, for each download
                        // started. Every completion path lowers the counter and leaves the
                        // foreground once it reaches zero.
                        ++activeDownloads;
                        // All downloads share one notification id, so later downloads update the
                        // same foreground notification instead of adding new ones.
                        startForeground(R.id.audio_download_notification, notification);

                        // QUEUED marks the item until the downloader reports DOWNLOADING.
                        // cancelDownload acts only on QUEUED or DOWNLOADING items.
                        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                        // Creates the audio directory if needed. The result of mkdirs is not
                        // checked, and an existing directory is fine.
                        new File(cache.getDirectory()).mkdirs();

                        // The target path is stored in the map before the download, and TO_PATH
                        // below reads it back from the map.
                        String toPath = cache.createPath(fromUri);
                        cache.setPath(fromUri, toPath);

                        Context context = this;
                        Intent intent = new Intent(context, FileDownloader.class);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", fromUri);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH", cache.getPath(fromUri));
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", autoplay);
                        // Tags the download with the file that is current now. When the result
                        // arrives, the receiver compares this tag with currentFilename to choose
                        // between updating the live map and handing off to AudioCacheUpdater.
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplay_intent != null) {
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoplay_intent);
                        }
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.OVERWRITE", false);
                        // Lists HTML as an unacceptable response type for the downloader, since
                        // only audio is asked for.
                        ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                        unacceptable_mime_types.add("text/html");
                        intent.putStringArrayListExtra("com.dalvitix.dev18.hebrewaudiobible.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                        startService(intent);

                        // Marked after the downloader starts. Any further request for this URI
                        // returns true early through isDownloading.
                        markDownloading(fromUri);
                        return true;
                    }
                } else {
                    // The file already exists, so no download runs and the counter and foreground
                    // state are untouched. Listeners still receive the path through
                    // ALREADY_IN_CACHE.
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH", cache.getPath(fromUri));
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Acts only on items in QUEUED or DOWNLOADING state, by sending a CANCEL action to
     * FileDownloader. The outcome returns as a CANCELLED broadcast, which is where the counter and
     * the downloading set are updated.
     */
    public final void cancelDownload(String downloadUri) {
        if (cache != null && downloadUri != null && downloadUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(downloadUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // it is queued or downloading, send a message to cancel it.
                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", downloadUri);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the URI is recorded, even when its path is
     * empty. The delete runs asynchronously through FileDeleter, and its callback updates the map
     * and broadcasts. Returns false for an unknown URI, an empty URI, disabled caching or no
     * current map.
     */
    public final boolean deleteDownload(final String downloadUri) {
        if (cache != null && downloadUri != null && downloadUri.length() > 0) {
            if (CacheSettings.isEnabled()) {
                if (cache.isInCache(downloadUri)) {
                    final String filePath = cache.getPath(downloadUri);

                    if (filePath != null && filePath.length() > 0) {
                        File f = new File(filePath);
                        // Only an existing file goes to the FileDeleter. The else branch below
                        // fixes the entry at once and sends no broadcast.
                        if (f.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                        if (success) {
                                            cache.setSaved(downloadUri, false); // no longer in cache
                                            cache.setStatus(downloadUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(downloadUri, filePath);
                                        } else {
                                            // notify the user that the specified file could not be deleted
                                            broadcastErrorMessage(downloadUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }
                            );
                            // Runs the delete off the calling thread. The map changes only once
                            // the callback reports the result.
                            deleter.execute(filePath);
                        } else {
                            // no file to delete, the file doesn't even exist - broken cache data... just correct it
                            cache.setSaved(downloadUri, false); // no longer in cache
                            // Resets the entry to READY without a file, matching what a successful
                            // delete produces.
                            cache.setStatus(downloadUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null once onDestroy has dropped the map.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * These delegates return false or an empty string instead of failing when no map is current.
     */
    public final boolean isLoaded(String filename) { if (cache != null) { return cache.isLoaded(filename); } else { return false; } }
    public final boolean isInCache(String downloadUri) { if (cache != null) { return cache.isInCache(downloadUri); } else { return false; } }
    public final String getPath(String downloadUri) { if (cache != null) { return cache.getPath(downloadUri); } else { return ""; } }

    /**
     * These setters do nothing without a current map. Calls that change status also reach the
     * status listener through the map.
     */
    public final void setSaved(String fileOrUri, boolean saved) { if (cache != null) { cache.setSaved(fileOrUri, saved); } }
    public final void setPlaybackPosition(String fileOrUri, int position) { if (cache != null) { cache.setPosition(fileOrUri, position); } }
    public final void setProgress(String fileOrUri, int progress) { if (cache != null) { cache.setProgress(fileOrUri, progress); } }
    public final void setStatus(String fileOrUri, CacheItem.CacheState status) { if (cache != null) { cache.setStatus(fileOrUri, status); } }

    /**
     * Unregisters the receivers first, then flushes, detaches the listeners and drops the map.
     * flushCache must run while cache is still set, because startSaver reads it and stores it in
     * the static map. Since the receivers are already gone, this instance gets no result from that
     * final save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // if there's unsaved items, start the saver process
        flushCache();

        if (cache != null) {
            // Clearing the listeners stops the map, which stays in the static map, from calling
            // back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind returns a ServiceBinder wrapping this instance, so clients call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sent for downloads finished into the current map and for downloads the updater recorded into
     * another map.
     */
    final void broadcastDownloaded(String fromUri, String outputFile) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH", outputFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded map becomes current or after a successful merge-and-delete.
     * lastChangeTime is set alongside it in both cases.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations, so receivers can tell them apart only by file
     * name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by both delete paths, AudioCacheMap's listener and deleteDownload's callback, with the
     * URI and the removed path.
     */
    final void broadcastDeleted(String fromUri, String fromPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH", fromPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The plain error carries an empty FILE extra and no message. Loader and saver failures use
     * it, as do downloader errors that have no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the file or URI and a readable message. Delete failures and downloader errors
     * that have text use it.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * isCurrentCacheItem is true when the download was tagged with the file that is still current.
     * Otherwise an event updates the live map only if the map reports isLoaded for the URI, and a
     * finished download for another file is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCacheItem = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI");

                // Moves the item to DOWNLOADING and marks it as in flight, even if it was enqueued
                // by an earlier instance, so later completion is counted.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheItem || cache.isLoaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markDownloading(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Updates the live map only when the download belongs to the current file or
                    // the map has the URI. The block below the condition handles the other file
                    // separately.
                    if (isCurrentCacheItem || cache.isLoaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH");

                        cache.setSaved(fromUri, true); // we update our item to show that it has now been saved to disk
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // trigger autoplay after downloads complete
                        boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                        // The PendingIntent is fired only after the file is on disk. A cancelled
                        // PendingIntent is ignored because nothing is waiting on it.
                        if (autoplay) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Read before the URI is removed from the set. Only downloads this
                        // instance tracked, or those tagged with the current file, lower the
                        // counter.
                        boolean wasDownloading = (isCurrentCacheItem || isDownloading(fromUri));
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads start, so the counter is 2. The first DOWNLOADED
                        // leaves 1 and the notification stays. The second reaches 0, flushes the
                        // map and removes the notification with stopForeground(true).
                        if (wasDownloading) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another file is recorded into that file's map by
                    // AudioCacheUpdater, which needs the cache name, the URI and the target path.
                    // Its results return to AudioCacheUpdaterReceiver.
                    if (!isCurrentCacheItem) {
                        String toPath = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH");
                        // the download belongs to another cache file, let the AudioCacheUpdater record it
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied, so the updater's SAVED result can still trigger autoplay.
                            Context service = AudioCacheService.this;
                            Intent updater_intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater_intent.putExtras(intent.getExtras());
                            }
                            updater_intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updater_intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.KEY", fromUri);
                            updater_intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.PATH", toPath);
                            ContextCompat.startForegroundService(service, updater_intent);
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //update progress information in the ui
                String fromUri = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Progress updates only the notification; the map and other listeners are not
                    // told.
                    if (isCurrentCacheItem || cache.isLoaded(fromUri)) {
                        long progress_bytes = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            filename = getFileName(toPath);
                        }
                        // The byte counts are cast to int for setProgress, and the content text
                        // shows only the last path segment of the target file.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total_bytes, (int) progress_bytes, false)
                                .build();
                        // Posting under the id used by startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // CANCELLED for an item the live map knows sets its status, which also reaches
                    // listeners through the status listener.
                    if (isCurrentCacheItem || cache.isLoaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // The counter and the in-flight set are updated separately from the status, so
                    // a download tracked by this instance is counted even if the map does not have
                    // it.
                    if (isCurrentCacheItem || isDownloading(fromUri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheItem || cache.isLoaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on to listeners; otherwise they
                        // receive the plain error.
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                    }

                    // Follows the same counting as DOWNLOADED and CANCELLED, so a failed download
                    // still lowers the counter and can end the foreground state.
                    if (isCurrentCacheItem || isDownloading(fromUri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles loader outcomes. Loads tagged MERGE_AND_DELETE are routed to mergeCache or the
         * not-found flag. Other results act only when they match the current file or loadingFile,
         * so results for files no longer wanted are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when no map for the name is in memory or the
                        // name is current; then nothing is broadcast.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Whatever map is now stored under this name becomes current. If it is
                            // not the working map, the working map is merged into it, so changes
                            // made during the load are kept.
                            switchCache(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Stamping the change time marks the merged map as unsaved, so a later
                            // flush writes the combined result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
                // Only the load in progress is reported. Clearing the guard allows that file to be
                // loaded again.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged in preferences so mergeAndDeleteCache does not
                // ask for it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete load errors are not reported and set no flag, so a later
                // mergeAndDeleteCache for the same name tries again.
                if (mergeAndDelete) {
                    // nothing for now
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // handle saved events from the AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Any of the three outcomes for the save in progress clears savingFile and starts a
         * pending load. Only SAVED advances lastSaveTime; a cancelled or failed save leaves the
         * map counted as changed, so the next flush retries.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // savingStartTime, not the current time, becomes the save time, so changes
                    // made during the save stay pending.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing the guard first lets a save under the same name be started again
                    // right away.
                    savingFile = "";
                    // the item was saved,
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // load other items!
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // load other items!
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // load other items!
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // handle events from the AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles the results of AudioCacheUpdater for downloads that belonged to a map that was
         * not current. The counter is lowered only for keys still in this instance's in-flight
         * set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.PATH");

                    // trigger autoplay after downloads complete
                    boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                    // The extras came from the original DOWNLOADED intent, so autoplay behaves as
                    // if the file had finished in the current map.
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // A tracked key lowers the counter and may end the foreground state; an
                    // untracked key only gets the DOWNLOADED broadcast.
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates send no broadcast of their own and only release
                    // the counter for tracked keys.
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // merges the working cache into the cache loaded for filename, then deletes the stored file
    private boolean mergeCache(String filename) {
        // Needs a map for the name in the static map that is not the current file. The current
        // map's items are merged into it, and that map becomes current under currentFilename. The
        // stored file for the old name is then deleted, flagged not found and removed from memory.
        // Example: current "new.dat", merging "old.dat": the old map takes new's items, becomes
        // "new.dat"'s map, and "old.dat" is deleted.
        boolean result = false;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap mergeCache = getCacheMap(filename);
            if (mergeCache != null) {
                result = true;

                if (mergeCache != null) {
                    // The merged map becomes current, so it gets this service's listeners before
                    // taking over.
                    mergeCache.deleteListener = mapListener;
                    mergeCache.statusListener = statusListener;
                    if (mergeCache != cache && cache != null) {
                        mergeCache.mergeFrom(cache);
                    }
                    cache = mergeCache;
                    // Stored under the current name, not the merged name, so later lookups of the
                    // current file find the combined map.
                    putCacheMap(currentFilename, cache);
                }

                // delete the stored file
                File file = getFileStreamPath(filename); // internal storage
                // The path comes from getFileStreamPath, so the file sits in the app's private
                // files directory, not in the audio cache directory.
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is not used. The not-found flag below is set regardless,
                    // so the name is not merged again.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                        }
                    }
                    );
                    deleter.execute(filePath);
                }
                markNotFound(this, filename);
                // Dropping the old name from memory means getCacheMap for it returns null, and a
                // repeated LOADED for it makes mergeCache return false.
                removeFromCachedCaches(filename);
            }
        }
        return result;
    }

}
