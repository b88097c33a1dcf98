/*
 * Handles one request at a time on the IntentService worker thread. It loads a saved cache map
 * from the app's files directory, registers it with AudioCacheService and reports the outcome
 * through the local broadcast manager, so receivers in the same process can act on it.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into an AudioCacheMap, registers the map under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as it got them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.life_goes_on_bts_song_offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.life_goes_on_bts_song_offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only when the read succeeds; on any failure putCacheMap is
            // never called.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // This narrower catch must come before the IOException one, and it lets a missing file
            // be told apart from a read or parse failure.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.life_goes_on_bts_song_offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag is only handed back, false when absent; the loader itself never merges or
        // deletes anything.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
