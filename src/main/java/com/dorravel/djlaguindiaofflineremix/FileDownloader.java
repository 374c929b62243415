/*
 * Fetches one URL per request into a file on the IntentService worker thread. It writes to a
 * sibling .tmp file and renames that over the target only once the whole body has arrived, so the
 * target is never partial. Each stage goes out as a local broadcast with its request's URI and
 * cache file name. Cancellation is state shared between threads: onStartCommand records cancel
 * times on the main thread at once, and the worker polls them before connecting and after every
 * read.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts its progress.
 * A CANCEL for a URI cancels its requests made before the cancel, queued or running.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.dorravel.djlaguindiaofflineremix.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.";
    static final String EXTRA_PREFIX = "com.dorravel.djlaguindiaofflineremix.extra.";
    static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * Sets the shortest gap between PROGRESS broadcasts. An 8 MB body read in 8 KB chunks sends at
     * most four reports a second instead of about a thousand.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the last cancel of each URI. */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it waits behind a running
        // download, so the cancel reaches a copy that is already under way. The cancel intent is
        // still passed on, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Without EXTRA_TIMESTAMP the cancel time is now, which stops every request for
                // this URI stamped at or before this moment. A later cancel replaces the stored
                // time.
                cancelledAt.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // For toPath /a/b.wav the body goes to /a/b.wav.tmp first, in the same folder, so the
        // final rename stays within one directory.
        File temp = new File(toPath + ".tmp");
        try {
            // Checked before connecting, so a request cancelled while it was queued makes no HTTP
            // request.
            if (isCancelled(intent, uri)) {
                send(broadcast(intent, "CANCELLED"));
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                // Parameters and case are dropped before the check: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". List entries must therefore be lowercase bare types.
                String baseType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(baseType)) {
                    error(intent, "Unacceptable content type " + type);
                    return;
                }
                // DOWNLOADING goes out only after the status and type checks pass, so no listener
                // sees it for a request that ends in one of those errors.
                send(broadcast(intent, "DOWNLOADING").putExtra(EXTRA_TO_PATH, toPath));
                temp.getParentFile().mkdirs();
                // getContentLength is -1 when no length is sent, and then done never equals total.
                // A false result means a cancel came in mid-copy, so the partial temp file is
                // removed and nothing is renamed.
                if (!copy(intent, connection.getInputStream(), temp, connection.getContentLength())) {
                    temp.delete();
                    send(broadcast(intent, "CANCELLED"));
                    return;
                }
            } finally {
                connection.disconnect();
            }
            File target = new File(toPath);
            // Any existing target is removed first, since File.renameTo can fail while the
            // destination exists.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            Intent downloaded = broadcast(intent, "DOWNLOADED")
                    .putExtra(EXTRA_TO_PATH, toPath)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            send(downloaded);
        } catch (IOException e) {
            temp.delete();
            error(intent, e.toString());
        }
    }

    /** Copies the body to the file, broadcasting progress; false when cancelled meanwhile. */
    private boolean copy(Intent request, InputStream input, File file, long total) throws IOException {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            long lastProgress = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (isCancelled(request, uri)) {
                    return false;
                }
                output.write(buffer, 0, read);
                done += read;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always reports. Later chunks report
                // after 250 ms or when they complete a known length: with total 20000 and
                // 8192-byte reads, the third read reaches 20000 and reports at once.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                    lastProgress = now;
                    send(broadcast(request, "PROGRESS")
                            .putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            // Checked again after the last read, so a cancel that lands during the final read
            // still discards the file.
            return !isCancelled(request, uri);
        } finally {
            input.close();
            output.close();
        }
    }

    private boolean isCancelled(Intent request, String uri) {
        Long cancelled = cancelledAt.get(uri);
        // A request counts as cancelled when its URI's cancel time is at or after its own
        // EXTRA_TIMESTAMP. A request stamped 1000 with a cancel at 1500 is cancelled; one stamped
        // 2000 is not. A missing timestamp counts as 0.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void error(Intent request, String message) {
        send(broadcast(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent broadcast) {
        broadcastManager.sendBroadcast(broadcast);
    }

    /** A broadcast of the given kind about the request. */
    private Intent broadcast(Intent request, String kind) {
        // Every broadcast carries the request's FROM_URI and cache file name, so receivers can
        // match it to its request. Either is null when the request lacked it.
        Intent intent = new Intent(BROADCAST_PREFIX + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
