/*
 * Opens HTTP connections with set timeouts and optional headers, checks a response's content type
 * against a list and copies a response body into a file. A connection from openConnection can be
 * checked with isUnacceptableContentType and then handed to downloadToFile, which reads 8 KB at a
 * time and reports to the callback about once per progress step, plus once at the end. A true
 * answer to any report stops the copy and deletes the file, and the connection is disconnected
 * when done.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads to a file, with progress reports that can cancel them.
 */
public final class FileTransfer {

    public interface ProgressCallback {
        /** Bytes between two progress reports. */
        int getProgressStep();
        /** The response's length, -1 when it is not known. */
        void setTotalBytes(long totalBytes);
        /** Returns true to cancel the transfer. */
        boolean onProgress(long bytesSoFar);
    }

    private FileTransfer() {
    }

    /**
     * Only configures the connection; no request is sent until a call needs the response. A null
     * header argument leaves that header unset.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    // compares the response's content type, without its parameters, with the list
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        // A response without a content type is accepted.
        if (contentType == null) {
            return false;
        }
        // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list's entries must be lowercase to
        // match.
        int pos = contentType.indexOf(';');
        if (pos >= 0) {
            contentType = contentType.substring(0, pos);
        }
        return unacceptableMimeTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * A failed response throws (FileNotFoundException for 404). A transfer that fails or is
     * cancelled leaves no partial file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            // A failed response throws here, before the file is opened.
            InputStream in = connection.getInputStream();
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long bytesSoFar = 0;
                    // With a step of 100000 and full 8192-byte reads, the first report comes after
                    // 13 reads at 106496 bytes, the next at 206496 or later.
                    long nextReport = callback.getProgressStep();
                    boolean cancelled = false;
                    // Cancellation is checked before each read, so nothing more is read once the
                    // callback says stop.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        bytesSoFar += n;
                        if (bytesSoFar >= nextReport) {
                            cancelled = callback.onProgress(bytesSoFar);
                            nextReport = bytesSoFar + callback.getProgressStep();
                        }
                    }
                    // After a cancel the final report is skipped; otherwise it gives the callback
                    // one last chance to cancel at the full count.
                    complete = !cancelled && !callback.onProgress(bytesSoFar);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                // Runs after the output stream is closed, also when opening or writing the file
                // failed, so the incomplete file is removed.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
