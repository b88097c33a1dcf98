/*
 * Queues download requests until the cache service is bound and the app's cache file is loaded,
 * then passes each request to AudioCacheApi.downloadItem and tracks it by URL. Local broadcasts
 * drive it. LOADED, or a cache load ERROR, runs the queue. DOWNLOADED, ALREADY_IN_CACHE or a
 * FileDownloader ERROR for a tracked URL is answered once through that URL's listener. tracks and
 * listeners are keyed by URL and cleared together by report, so each request is reported at most
 * once. close undoes the registration and binding made by the first download.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads tracks for offline play through AudioCacheService, bound on the first request. The
 * app's cache file is made current, so the cache keeps its downloads across restarts; requests wait
 * until the cache has loaded that file (or found none), unless it was loaded before. Each request
 * ends in DownloadListener.onDownloaded with the downloaded track, or in onStatus with an error
 * text: ERROR_DOWNLOAD_FAILED when the download fails, ERROR_NOT_STARTED when it can't start. The
 * listener is called on the main thread, then onReported runs.
 */
final class TrackDownloader extends BroadcastReceiver implements ServiceConnection {
    static final String CACHE_FILENAME = "audio_cache";
    static final int ERROR_DOWNLOAD_FAILED = -1;
    static final int ERROR_NOT_STARTED = -3;
    /**
     * Prefix of the extra keys carried by the cache's broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.example.life_goes_on_bts_song_offline.extra.";

    interface DownloadListener {
        void onDownloaded(Track track);

        void onStatus(String message, int what);
    }

    private final Context context;
    private final Runnable onReported;
    /**
     * Keyed by URL, so a second request for the same URL replaces the first one's track and
     * listener, and only the last listener is told.
     */
    private final Map<String, Track> tracks = new HashMap<>();
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    /**
     * Requests made before the cache is ready; runWaiting runs them in order and then clears the
     * list.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    private AudioCacheApi cache;
    /**
     * Set by the first download and reset by close, so the receiver is registered and the service
     * bound once per open period.
     */
    private boolean bound;
    /**
     * True once the app's cache file is current in the service; requests run immediately only
     * then.
     */
    private boolean loaded;

    TrackDownloader(Context context, Runnable onReported) {
        this.context = context;
        this.onReported = onReported;
    }

    /**
     * Downloads the track; autoplayIntent, when given, is sent once it is downloaded.
     */
    void download(final Track track, final DownloadListener listener, final PendingIntent autoplayIntent) {
        // The receiver is registered before binding, so a LOADED broadcast sent soon after the
        // service connects is still received.
        if (!bound) {
            bound = true;
            IntentFilter filter = new IntentFilter("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.ERROR");
            filter.addAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.LOADED");
            filter.addAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
        }
        // The track and listener are recorded before downloadItem runs, so a broadcast answering
        // the request can find them. A false return means nothing started, and it is reported at
        // once.
        Runnable request = () -> {
            tracks.put(track.url, track);
            listeners.put(track.url, listener);
            if (!cache.downloadItem(track.url, false, autoplayIntent != null, autoplayIntent)) {
                // report removes the entries, so any later broadcast for this URL is ignored.
                report(track.url).onStatus(context.getString(R.string.download_not_started), ERROR_NOT_STARTED);
                onReported.run();
            }
        };
        // Both conditions are needed: a connected service whose file is not loaded yet still makes
        // requests queue.
        if (cache != null && loaded) {
            request.run();
        } else {
            waiting.add(request);
        }
    }

    private DownloadListener report(String url) {
        tracks.remove(url);
        return listeners.remove(url);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
        // Checked before switchCurrentFile. A map already registered under this name means the
        // file was loaded earlier in the process, so the queue runs now. Otherwise it waits for
        // onReceive.
        loaded = AudioCacheService.getCacheMap(CACHE_FILENAME) != null;
        cache.switchCurrentFile(CACHE_FILENAME);
        if (loaded) {
            runWaiting();
        }
    }

    private void runWaiting() {
        // Requests run in the order they were made; the list is cleared afterwards, so none runs
        // twice.
        for (Runnable request : waiting) {
            request.run();
        }
        waiting.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later requests queue in waiting until onServiceConnected sets the cache again.
        cache = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cache's LOADED of the app's file, or its load ERROR (no FILE) when there is none yet.
        if (intent.getAction().endsWith(".AudioCache.broadcast.LOADED") || intent.getAction().endsWith(".AudioCache.broadcast.ERROR")) {
            // Only the first matching broadcast counts, and only once the service has connected; a
            // LOADED for another filename is ignored.
            if (!loaded && cache != null && (CACHE_FILENAME.equals(intent.getStringExtra(EXTRA_PREFIX + "FILENAME"))
                    || "".equals(intent.getStringExtra(EXTRA_PREFIX + "FILE")))) {
                loaded = true;
                runWaiting();
            }
            return;
        }
        // Download broadcasts name the URL in FROM_URI. URLs this downloader never requested, or
        // has already reported, have no entry and are ignored.
        String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        Track track = tracks.get(url);
        if (track == null) {
            return;
        }
        DownloadListener listener = report(url);
        // The cache's own ERROR action returned above, so an action ending in ERROR here is the
        // FileDownloader's download failure.
        if (intent.getAction().endsWith("ERROR")) {
            listener.onStatus(intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE"), ERROR_DOWNLOAD_FAILED);
        } else {
            // A new Track is handed out instead of changing the requested one;
            // TrackListActivity.onTrackDownloaded copies its file across.
            Track downloaded = new Track(track.url, track.title, track.description, track.type);
            downloaded.file = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
            listener.onDownloaded(downloaded);
        }
        // Runs after every report, success or failure, so the screen can refresh its status text.
        onReported.run();
    }

    /**
     * Stops listening and unbinds from the cache.
     */
    void close() {
        // A second call, or a call before any download, does nothing.
        if (bound) {
            bound = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            context.unbindService(this);
            cache = null;
        }
    }
}
