/*
 * Handles one download per queued intent on the IntentService worker thread. A cancel request goes
 * through onStartCommand on the main thread and flags the task that the worker polls after each
 * read. Bytes go to path + ".part", which replaces the target only after a full read that was not
 * cancelled; every failure is turned into an ERROR broadcast rather than an exception.
 */
package com.lanvelin.helensparingga;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, through a temporary file beside it, and reports each
 * step as a local broadcast carrying the request's extras.
 */
// CHECKSTYLE:OFF
public class FileDownloader extends IntentService {
    /**
     * Created in onCreate, before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The task of the download now running: set and cleared on the worker thread, read by
     * onStartCommand and onDestroy on the main thread.
     */
    private Cancellable task;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Copies every extra of the request, including FROM_URI and TO_PATH, into a new intent with
     * the given action and the default category, so a receiver can match each report to its
     * request.
     */
    private Intent broadcastIntent(final Intent intent, final String action) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        return broadcastIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a download still in progress; the worker sees the flag after its next read and
        // takes the cancelled path.
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel intent is still queued after onStartCommand has handled it, and is dropped
        // here.
        if (intent == null || "com.lanvelin.helensparingga.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A new task for each request, so a cancel aimed at an earlier download does not carry
        // over to this one.
        Cancellable downloadTask = new CancellableTask();
        task = downloadTask;
        File temporary = null;
        try {
            String uri = intent.getStringExtra("com.lanvelin.helensparingga.extra.FROM_URI");
            String path = intent.getStringExtra("com.lanvelin.helensparingga.extra.TO_PATH");
            // A missing or empty URI or path is reported through the catch below as an ERROR
            // broadcast with this message; DOWNLOADING is not sent.
            if (uri == null || uri.length() <= 0 || path == null || path.length() <= 0) {
                throw new IOException("Nothing to download");
            }
            broadcastManager.sendBroadcast(broadcastIntent(intent, "com.lanvelin.helensparingga.FileDownloader.broadcast.DOWNLOADING"));
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.lanvelin.helensparingga.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // getResponseCode sends the request; any status other than 200, such as 206 or
                // 404, ends the download as an error.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanvelin.helensparingga.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, and ArrayList.contains
                // matches exactly. Example: "text/html; charset=utf-8" becomes "text/html", which
                // must appear in the list with the same case.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type + " for " + uri);
                }
                // getContentLength gives -1 when the length is unknown or larger than
                // Integer.MAX_VALUE, and that -1 goes out unchanged as TOTAL_BYTES.
                long total = connection.getContentLength();
                // FileOutputStream truncates a .part file left by an earlier attempt.
                temporary = new File(path + ".part");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temporary);
                try {
                    // One PROGRESS broadcast is sent per read, so how many are sent depends on the
                    // read sizes the stream returns, not on the 64 KiB buffer alone.
                    byte[] buffer = new byte[65536];
                    long progress = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked after a read but before the write, so the chunk read when a
                        // cancel lands is dropped and the loop ends.
                        if (downloadTask.isCancelled()) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        // Example: reads of 65536 and then 1000 bytes send PROGRESS_BYTES of 65536
                        // and then 66536.
                        progress += read;
                        Intent progressIntent = broadcastIntent(intent, "com.lanvelin.helensparingga.FileDownloader.broadcast.PROGRESS");
                        progressIntent.putExtra("com.lanvelin.helensparingga.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.lanvelin.helensparingga.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                } finally {
                    // The streams close on every exit from the loop, including a cancel or a write
                    // error.
                    out.close();
                    in.close();
                }
            } finally {
                // The connection is released even when the status or content type check throws.
                connection.disconnect();
            }
            if (downloadTask.isCancelled()) {
                // A cancelled download discards the partial file and leaves any existing file at
                // path as it was.
                temporary.delete();
                broadcastManager.sendBroadcast(broadcastIntent(intent, "com.lanvelin.helensparingga.FileDownloader.broadcast.CANCELLED"));
            } else {
                File target = new File(path);
                // The target is deleted first, so on success the new file replaces any older one
                // at path.
                target.delete();
                if (!temporary.renameTo(target)) {
                    throw new IOException("Unable to move the download to " + path);
                }
                broadcastManager.sendBroadcast(broadcastIntent(intent, "com.lanvelin.helensparingga.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            // Catches every IOException thrown above, including a malformed URL, a bad status, a
            // rejected type and a failed rename; the ERROR broadcast carries its message.
            if (temporary != null) {
                temporary.delete();
            }
            Intent errorIntent = broadcastIntent(intent, "com.lanvelin.helensparingga.FileDownloader.broadcast.ERROR");
            errorIntent.putExtra("com.lanvelin.helensparingga.extra.ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(errorIntent);
        }
        // Cleared after each request, so a cancel arriving between downloads finds no task to
        // flag.
        task = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread while the worker may be busy, which is how a cancel reaches the
        // current download; stopSelf() with no id asks the service to end even if other requests
        // are queued.
        if (intent != null && "com.lanvelin.helensparingga.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (task != null) {
                task.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
