/*
 * IntentService queues requests and handles them on one worker thread. CANCEL intents are recorded
 * in onStartCommand on the main thread, before queuing, so a cancel reaches a download that is
 * already running. Each request is matched against the cancel map by its address and TIMESTAMP.
 * The loop writes in chunks and throttles PROGRESS broadcasts, and a cancel or I/O failure deletes
 * the partial file. Every broadcast carries the request's own extras, so receivers can tell
 * requests apart.
 */
package com.garnotia.life_goes_on_bts_song_offline;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time on its worker thread.
 * It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras
 * of the request. A CANCEL for a FROM_URI, handled in onStartCommand, stops the downloads of that
 * address that were asked for before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.life_goes_on_bts_song_offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.life_goes_on_bts_song_offline.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Cancel times by address, set on the main thread and read on the worker thread. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without TIMESTAMP the cancel uses the current time, covering every request of that
            // address stamped no later than now. A later cancel for the same address replaces the
            // earlier time.
            cancelled.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand and are only dropped here; a null intent
        // is ignored too.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // Sent before connecting, so receivers hear of the request even when connecting fails.
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up end the request with an ERROR naming the code and message,
            // before the target file is created.
            if (code >= 400) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Keeps only the media type before any parameters, so text/html; charset=utf-8 becomes
            // text/html. A missing content type becomes an empty string.
            String mimeType = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                error(intent, "Unacceptable MIME type " + mimeType);
                return;
            }
            // -1 when the server sends no length; it is reported as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            // TO_PATH must name a file inside a folder, since getParentFile would otherwise be
            // null.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each read, so a cancel takes effect within one 8
                // KB chunk.
                while (!isCancelled(intent) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends one. With chunks
                    // every 100 ms, one goes out about every third chunk after that.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcast(new Intent(intent).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // Checked again after the streams close, so a cancel that came after the last read
            // still discards the file.
            if (isCancelled(intent)) {
                target.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed address or a failed connect, deletes whatever
            // was written and reports the exception text.
            target.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every exit, including the early error returns.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelled.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request stamped 1000 is cancelled by a cancel at 1500, but one stamped 2000 proceeds.
        // A request without TIMESTAMP reads 0, so any cancel of its address covers it.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private void error(Intent request, String message) {
        // Copies the request so the original intent does not gain the error message.
        broadcast(new Intent(request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message), "ERROR");
    }

    /**
     * Sends the named broadcast with all the extras of the request.
     */
    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        localBroadcastManager.sendBroadcast(intent);
    }
}
