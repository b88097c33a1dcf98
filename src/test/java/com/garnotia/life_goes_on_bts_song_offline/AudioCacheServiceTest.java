/*
 * Tests AudioCacheService and AudioCacheMap against a local HTTP server: downloads, cache hits,
 * deletes, errors, cancellation, saving and loading cache files, merging, and eviction. Each test
 * starts with LocalBroadcastManager and the cache map registry reset, records every AudioCache
 * broadcast in got, and asserts on those and on the cache API. Work the service starts runs when
 * the test calls host.settle. startHeldDownload instead drives FileDownloader by hand against
 * /slow, which the server holds until release opens, so a test can act while a download is in
 * flight.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.example.life_goes_on_bts_song_offline.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Served for every found path; tests compare downloaded files with it byte for byte.
     */
    private static final byte[] BODY = "served bytes, not really audio".getBytes(StandardCharsets.UTF_8);

    /**
     * Every broadcast received, in order; last and count search it by action name.
     */
    private final List<Intent> got = new ArrayList<>();
    /** /slow answers only after release; requested tells that its request has arrived. */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile String accept;
    private HttpServer server;
    private Host host;
    private AudioCacheApi cache;

    @Before
    public void setUp() throws IOException {
        // A fresh process: no receivers of earlier tests' services, no registered maps.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        startHost();
        host.app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Port 0 asks for any free port; url reads the real one back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        // Opening release first lets a handler blocked on /slow return instead of waiting up to 60
        // seconds.
        release.countDown();
        server.stop(0);
    }

    private void startHost() {
        host = new Host();
        // Calls onBind directly and casts through ServiceBinder, the same route TrackDownloader
        // takes.
        cache = (AudioCacheApi) ((ServiceBinder<?>) host.cacheService.onBind(new Intent())).getService();
    }

    private void serve(HttpExchange exchange) throws IOException {
        accept = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        // /slow counts down requested, then blocks this server thread until release opens or 60
        // seconds pass, holding the download in flight.
        if (path.startsWith("/slow")) {
            requested.countDown();
            try {
                release.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Paths starting with /missing get a 404 with no body (length -1); .html paths are
        // labelled text/html and everything else audio/mpeg, all with BODY.
        boolean found = !path.startsWith("/missing");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
        if (found) {
            exchange.getResponseBody().write(BODY);
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    /**
     * Searches from the end, so a repeated action gives its newest broadcast.
     */
    private Intent last(String name) {
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                return got.get(i);
            }
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    private long count(String name) {
        return got.stream().filter(i -> i.getAction().equals(PREFIX + "AudioCache.broadcast." + name)).count();
    }

    /**
     * Asks for url and starts FileDownloader by hand, returning once the server holds the request.
     * Host settles it only once the caller puts it into host.services (settle would wait for it).
     */
    private ServiceController<FileDownloader> startHeldDownload(String url) throws InterruptedException {
        // downloadItem only queues a start request. The request is taken from the shadow app and
        // run here, so FileDownloader is not yet among host.services.
        assertTrue(cache.downloadItem(url));
        Intent request = shadowOf(host.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        downloader.startCommand(0, 100);
        // Waits until the server holds the request, so the download is in flight when the caller
        // acts.
        assertTrue(requested.await(60, TimeUnit.SECONDS));
        return downloader;
    }

    @Test
    public void downloadLandsInCacheAutoplaysIsThenAlreadyInCacheAndDeletes() throws IOException {
        // Download with autoplay: the file must land in the cache directory holding BODY, with
        // DOWNLOADED sent and AudioService started by the autoplay intent.
        String url = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getService(host.app, 0,
                new Intent(host.app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.settle();

        File file = new File(cache.getItemFilePath(url));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isItemDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("audio/*", accept);
        assertTrue("autoplay intent started AudioService", host.services.containsKey(AudioService.class));

        assertTrue(cache.downloadItem(url));
        host.settle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // A single DOWNLOADING in total shows that the second request was answered from the cache
        // without fetching.
        assertEquals(1, count("DOWNLOADING"));

        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.settle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(cache.isItemDownloaded(url));
    }

    @Test
    public void deleteFinishingAfterDestroyStillDeletes() {
        String url = url("/song.mp3");
        assertTrue(cache.downloadItem(url));
        host.settle();
        File file = new File(cache.getItemFilePath(url));
        // Destroying the service right after deleteItem must not stop the queued delete: the file
        // is still removed and DELETED still arrives with its path.
        assertTrue(cache.deleteItem(url));
        host.services.get(AudioCacheService.class).destroy();
        host.settle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorAndNoNetworkAnswersFalse() {
        String page = url("/page.html");
        String missing = url("/missing.mp3");
        // Both requests start, so true is returned, yet both end in ERROR: one for the text/html
        // type, one for the 404; no DOWNLOADED is sent.
        assertTrue(cache.downloadItem(page));
        assertTrue(cache.downloadItem(missing));
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);
        assertEquals(2, count("ERROR"));
        assertEquals(0, count("DOWNLOADED"));

        // With no active network, downloadItem answers false and queues no service start.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadItem(url("/song.mp3")));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelStopsRunningDownload() throws InterruptedException {
        String url = url("/slow.mp3");
        ServiceController<FileDownloader> downloader = startHeldDownload(url);
        // The cancel is itself a start request for FileDownloader; the next line takes it from the
        // shadow app and delivers it to the same held instance.
        cache.cancelDownload(url);
        // The cancel reaches FileDownloader.onStartCommand before the server answers.
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 101);
        // Putting the controller into host.services now lets settle finish it once release opens.
        host.services.put(FileDownloader.class, downloader);
        release.countDown();
        host.settle();
        // CANCELLED status and no file show that the bytes served after release were thrown away.
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getItemFilePath(url)).exists());
        assertEquals(0, count("DOWNLOADED"));
    }

    @Test
    public void missingFileErrsThenSavedCacheLoadsInNewInstanceBothKeepingEarlierItems() {
        String key = url("/song.mp3");
        String before = url("/before.mp3");
        assertTrue(cache.downloadItem(before));
        host.settle();
        // Switching to a save.cache that doesn't exist yet gives one ERROR, but the item
        // downloaded before the switch is kept.
        cache.switchCurrentFile("save.cache");
        host.settle();
        assertEquals("no such file yet", 1, count("ERROR"));
        assertTrue(cache.isItemDownloaded(before));
        cache.setItemFlag(key, true);
        cache.setItemProgressAndStatus(key, 100, CacheItem.Status.DOWNLOADED);
        host.app.startService(action("SAVE_CACHE"));
        host.settle();
        assertEquals("save.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        host.services.get(AudioCacheService.class).destroy();
        // Removing the registered map forces the new instance to read save.cache from disk instead
        // of reusing the map in memory.
        AudioCacheService.putCacheMap("save.cache", null);
        startHost();
        // Set before the load, to check that loading keeps a status the new instance already
        // holds: before stays QUEUED, while key comes back downloaded with progress 100.
        cache.setItemStatus(before, CacheItem.Status.QUEUED);
        cache.switchCurrentFile("save.cache");
        host.settle();
        assertEquals("save.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(before).status);
        assertTrue(cache.isItemDownloaded(key));
        assertEquals(100, cache.getCacheItem(key).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(key).status);
    }

    @Test
    public void statusChangedAfterTheSaverWroteIsSavedByTheNextOnlyIfChangedSave() throws Exception {
        String key = url("/song.mp3");
        cache.switchCurrentFile("save.cache");
        host.settle();
        cache.setItemStatus(key, CacheItem.Status.QUEUED);
        // Delivered straight to the service, so the saver start request it queues can be taken and
        // run here by hand.
        host.cacheService.onStartCommand(action("SAVE_CACHE"), 0, 1);
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        // Idles the saver's own looper, so the first write completes before the status changes.
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).idle();
        Thread.sleep(5);
        cache.setItemStatus(key, CacheItem.Status.DOWNLOADED); // before SAVED reaches the service
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(2, count("SAVED"));
        // Reading the file back proves that the second, only-if-changed save wrote DOWNLOADED, not
        // merely that SAVED was sent twice.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.read(host.app, "save.cache").getStatus(key));
    }

    @Test
    public void requestLoadMergesOtherFileOnceAndDeletesIt() throws IOException {
        String mine = url("/mine.mp3");
        String theirs = url("/theirs.mp3");
        // other.cache holds theirs as downloaded. Loading it while main.cache is current must
        // merge theirs into main.cache's registered map, keep mine as QUEUED and delete
        // other.cache; a second requestLoad then starts nothing.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFlag(theirs, true);
        other.setStatus(theirs, CacheItem.Status.DOWNLOADED);
        other.write(host.app, "other.cache");
        cache.switchCurrentFile("main.cache");
        host.settle();
        cache.setItemStatus(mine, CacheItem.Status.QUEUED);

        cache.requestLoad("other.cache");
        host.settle();
        assertEquals("other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isItemDownloaded(theirs));
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(mine).status);
        assertTrue(AudioCacheService.getCacheMap("main.cache").isDownloaded(theirs));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());

        cache.requestLoad("other.cache");
        assertNull("merged file is not loaded again", shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadFinishingForAnotherCacheFileIsRecordedThere() throws Exception {
        // A download started while first.cache is current and finishing after a switch to
        // second.cache must be recorded, with its file, in first.cache on disk, and not in the
        // now-current map. DOWNLOADED is still broadcast.
        cache.switchCurrentFile("first.cache");
        host.settle();
        String url = url("/slow.mp3");
        ServiceController<FileDownloader> downloader = startHeldDownload(url);
        cache.switchCurrentFile("second.cache");
        host.settle(); // first.cache is saved while the download is held
        host.services.put(FileDownloader.class, downloader);
        release.countDown();
        host.settle();

        AudioCacheMap first = AudioCacheMap.read(host.app, "first.cache");
        assertTrue(first.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(first.getFilePath(url)).toPath()));
        assertFalse(cache.isItemCached(url));
        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsedAndDeletesItsFile() throws IOException {
        List<String> reported = new ArrayList<>();
        // Capacity 2: after a and b are added, reading a leaves b least recently used. Adding c
        // then evicts b, deletes its file and reports "b <path> true" to the callback.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> reported.add(key + " " + path + " " + success));
        File a = File.createTempFile("item_a", ".mp3");
        File b = File.createTempFile("item_b", ".mp3");
        File c = File.createTempFile("item_c", ".mp3");
        map.setFilePath("a", a.getPath());
        map.setFilePath("b", b.getPath());
        map.getItem("a");
        map.setFilePath("c", c.getPath());
        assertEquals(Collections.singletonList("b " + b.getPath() + " true"), reported);
        assertFalse(b.exists());
        assertFalse(map.isCached("b"));
        assertTrue(a.exists() && c.exists() && map.isCached("a") && map.isCached("c"));
    }
}
