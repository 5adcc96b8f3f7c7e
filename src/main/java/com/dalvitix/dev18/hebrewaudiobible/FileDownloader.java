package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand, so they are volatile.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    volatile ProgressBroadcaster progressListener;
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a download in progress stops reporting progress when the
        // service is torn down.
        cancelled = true;

        if(progressListener!= null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread, so a cancel is seen while onHandleIntent is still busy with a
     * download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if(action != null) {
                // if a cancel request for the file we're currently downloading is received, we immediately stop downloading
                if (action.equals("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI");
                    long ts = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TIMESTAMP", 0);
                    // A timestamp of 0 on either side skips the age check. Otherwise a cancel
                    // stamped 999 is ignored for a download stamped 1000, while 1000 or 1001
                    // cancels it.
                    boolean isLatestOrEmpty = (ts == 0 || timestamp == 0 || ts >= timestamp);

                    // A cancel with no FROM_URI stops whatever is running. An empty FROM_URI never
                    // matches. Otherwise it must name the download in progress and pass the
                    // timestamp check.
                    if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isLatestOrEmpty)) {
                        cancelled = true;

                        if(progressListener!= null) {
                            progressListener.cancelled = true;
                        }

                        sendCancelled(this.fromUri, intent);

                        stopSelf();
                    }
                }
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is no download.
        if ("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the age check for cancels.
        timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the caller asks otherwise.
        final boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

        // Both the source and the target are required. The error event may carry a null FROM_URI.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel seen at any point wins over success, so no completed event follows it.
        if(cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        // A null file means an error has already been reported, or the exception was not an
        // IOException.
        if(file != null) {
            sendCompleted(fromUri, file.getAbsolutePath(), intent);
        }
    }

    // Handle the specified request to download a file.
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null) {
            return null;
        }

        if (toPath == null) {
            return null;
        }

        // If provided path is a directory, then extract filename from URL.
        File file = new File(toPath);
        // When toPath is a directory, the file name comes from the URL.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // If requested, don't overwrite if file already exists.
        if (!overwrite && file.exists()) {
            // The existing file is returned without any network access, and the caller reports it
            // as completed.
            return file;
        }

        // Lock Wifi for duration of download.
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException exception) {
                    exception.printStackTrace();
                }
            }

            final File newfile = file;
            final String new_toPath = file.getAbsolutePath();
            final Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(originalIntent != null) {
                // The request extras are copied so receivers can match events to their request.
                // FROM_URI and TO_PATH are then set to the values actually used.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, new_toPath);
            broadcastManager.sendBroadcast(intent);

            // A fresh listener is made for each download and kept in the field, so cancel and
            // onDestroy can flag the one in use.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            final ProgressBroadcaster listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = FileTransfer.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
            if (connection != null) {
                // Reject responses whose content type is in the unacceptable list.
                if (unacceptableMimeTypes != null && FileTransfer.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // This is an IOException, so it is handled below and reported as an error
                    // event.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                FileTransfer.downloadToFile(connection, newfile, listener);
            }
            return newfile;
        } catch (IOException exception) {
            exception.printStackTrace();

            sendError(fromUri, exception.getMessage(), originalIntent);
        } finally {
            // isHeld guards the case where acquire failed or no lock was made.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Callback to notify download progress.
     */
    final private class ProgressBroadcaster implements FileTransfer.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressStep() {
            // Try for around 5% progress steps.  However, we are limited to 2M minimum step.
            return Math.max((int)(totalBytes * 0.05), 2*1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesSoFar) {
            if(!cancelled) {
                final String _fromUri = fromUri;
                final long _totalBytes = totalBytes;
                final Intent originalIntent = this.originalIntent;

                final Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, _fromUri);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.PROGRESS_BYTES", bytesSoFar);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.TOTAL_BYTES", _totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returns the cancel flag. Once it is set, no further progress is reported.
            return cancelled;
        }
    }

    private void sendCompleted(String fromUri, String toPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_COMPLETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }



    /** PARAMETERS **/
    /*
     * From URI.
     */
    public static final String EXTRA_FROM_URI = "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI";
    /*
     * Whether to overwrite file if it already exists.
     */
    public static final String EXTRA_OVERWRITE = "com.dalvitix.dev18.hebrewaudiobible.extra.OVERWRITE";
    /*
     * To Path.
     */
    public static final String EXTRA_TO_PATH = "com.dalvitix.dev18.hebrewaudiobible.extra.TO_PATH";

    /*
     * Accept Header.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev18.hebrewaudiobible.extra.ACCEPT_HEADER";
    /*
     * Content types for which the download fails instead of being saved.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev18.hebrewaudiobible.extra.UNACCEPTABLE_MIME_TYPES";
    /*
     * When a cancel request is received, we will only cancel the current download
     * if the request's timestamp is not older than that of the download currently being processed.
     */
    public static final String EXTRA_TIMESTAMP = "com.dalvitix.dev18.hebrewaudiobible.extra.TIMESTAMP";

    /** BROADCASTS **/

    /**
     * Broadcast Action: File Download Progress Event.
     * This broadcast intent is sent to report progress of the active file download.
     *
     * Extended data (mirrors the request extras, if provided):
     *
     * <dl>
     * <dt>EXTRA_FROM_URI</dt>
     * <dd>Value is a string indicating from Uri.</dd>
     *
     * <dt>PROGRESS_BYTES</dt>
     * <dd>Value is a long indicating bytes downloaded so far.</dd>
     *
     * <dt>TOTAL_BYTES</dt>
     * <dd>Value is a long indicating total bytes.</dd>
     * </dl>
     */
    public static final String ACTION_PROGRESS =
            "com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.PROGRESS";
    // For Downloading
    public static final String ACTION_DOWNLOADING =
            "com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast Action: File Download Completed Event.
     *
     * Extended data (mirrors the request extras, if provided):
     *
     * <dl>
     * <dt>EXTRA_FROM_URI</dt>
     * <dd>Value is a string indicating from Uri that was downloaded.</dd>
     *
     * <dt>EXTRA_TO_PATH</dt>
     * <dd>Value is a string indicating the path of the downloaded file.</dd>
     * </dl>
     */
    public static final String ACTION_COMPLETED =
            "com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast Action: File Download Error Event.
     *
     * Extended data (mirrors the request extras, if provided):
     *
     * <dl>
     * <dt>EXTRA_FROM_URI</dt>
     * <dd>Value is a string indicating from Uri that failed.</dd>
     *
     * <dt>ERROR_MESSAGE</dt>
     * <dd>Value is a string indicating error message.</dd>
     * </dl>
     *
     */
    public static final String ACTION_ERROR =
            "com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.ERROR";
    /**
     * Broadcast Action: File Download Cancelled Event.
     *
     * Extended data (mirrors the request extras, if provided):
     *
     * <dl>
     * <dt>EXTRA_FROM_URI</dt>
     * <dd>Value is a string indicating from Uri that was cancelled.</dd>
     * </dl>
     *
     */
    public static final String ACTION_CANCELLED =
            "com.dalvitix.dev18.hebrewaudiobible.FileDownloader.broadcast.CANCELLED";

}
