/*
 * Saves one cache map per request, on the IntentService worker thread. It looks up the map
 * AudioCacheService holds under the name, writes it, and broadcasts SAVED or ERROR with the file
 * name attached. Foreground status is taken in onStartCommand, before the request joins the queue.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory and
 * broadcasts SAVED, or ERROR when there is no such map or the file can't be written. It is started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.life_goes_on_bts_song_offline.extra.FILENAME";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The quiet notification that the cache's foreground services show while they write.
     */
    static Notification buildNotification(Context context) {
        // Posted on the audio_cache channel; setOnlyAlertOnce keeps later posts of the same
        // notification quiet.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before super queues the intent. The fixed notification id means
        // repeated starts update one notification.
        startForeground(R.id.audio_save_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a missing map and a failed write end in the same broadcast.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.life_goes_on_bts_song_offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
