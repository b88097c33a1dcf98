/*
 * Updates a cache map that may not be loaded yet. It takes the registered map, or reads it from
 * disk, or starts an empty one when no file exists, and registers the result so later requests
 * share it. It then marks the key as downloaded at the given path and writes the whole map back,
 * one request at a time on the worker thread.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records, for a download that finished for a cache file other than the current one, KEY as
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, saves that file and broadcasts SAVED
 * or ERROR with the extras it got. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.example.life_goes_on_bts_song_offline.extra.";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_update_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new map. Any other read failure goes to the
                    // outer catch and nothing is registered.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                AudioCacheService.putCacheMap(fileName, map);
            }
            map.setFilePath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.life_goes_on_bts_song_offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get the file name, key and path back
        // unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
