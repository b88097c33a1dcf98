/*
 * Test harness that plays the app's process and services: the constructor prepares the environment
 * and binds the cache service, and settle() loops over the main looper, the queued start intents
 * and the IntentService worker loopers until a pass finds nothing to do. A test builds one Host
 * for each simulated process and calls settle() after every user action; it also reads and
 * destroys the controllers in services itself.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Android's part, under Robolectric: it hands each service intent that the app starts to its
 * service (one instance per class, as Android keeps), runs the IntentServices' worker threads until
 * they are idle, then destroys them as they stop themselves, and binds AudioCacheService. Like
 * Android, it points java.io.tmpdir at the app's cache directory. AsyncTasks run inline.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    /**
     * One controller per service class. An IntentService is removed once drained, so a later start
     * of it builds a fresh instance, while other services stay here until the test destroys them.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts starts across all services; the first start gets 1, the next 2, and so on.
     */
    private int startId;

    Host() {
        // This must be set before anything makes temp files, so that File.createTempFile calls
        // without a directory land in the app's cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Each AsyncTask's background work runs on the thread that calls execute, so no pool
        // thread has to be waited for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache service is created before any test action and registered in services, so a
        // later start of it reuses this instance; bindService on its component is handed the
        // binder from this instance's onBind.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        cacheService = cache.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    /**
     * Starts the services asked for, and what they ask for in turn, until nothing is left to do.
     */
    @SuppressWarnings("unchecked")
    void settle() {
        while (true) {
            // Main-looper work runs first in each pass, because posted callbacks may queue further
            // service starts.
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass takes one queued start intent; a null result means the queue is empty.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Class<? extends Service> type;
                try {
                    // Start intents must name an explicit component; a class that cannot be loaded
                    // fails the test.
                    type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                if (type == AudioCacheService.class && intent.getAction() == null) {
                    continue; // Robolectric records TrackDownloader's bind as a start; Android does not
                }
                // Reusing the controller sends a repeat start to the same instance, as
                // onStartCommand is called again on Android.
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    // create() runs onCreate with the first intent, before its first startCommand.
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
                // Further queued intents are handled before any worker looper is drained.
                continue;
            }
            boolean worked = false;
            // The entries are copied because the loop removes from the map while walking it.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                if (entry.getValue().get() instanceof IntentService) {
                    // Idling the worker looper read from the IntentService field runs every queued
                    // onHandleIntent; destroy then stands for the service stopping itself.
                    Looper looper = ReflectionHelpers.getField(entry.getValue().get(), "mServiceLooper");
                    shadowOf(looper).idle();
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                    worked = true;
                }
            }
            // A pass that drained no IntentService and found no intent ends the loop; otherwise
            // work done in onHandleIntent may have queued more starts, so it loops again.
            if (!worked) {
                return;
            }
        }
    }
}
