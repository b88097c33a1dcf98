/*
 * Runs as an Android service that keeps one current AudioCacheMap of audio items, keyed by source
 * URI, for the cache file named in currentFileName. It hands the actual work to other services
 * through intents: AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, plus
 * FileDeleteTask for deletions. The results come back as local broadcasts whose actions are named
 * after those services. Four inner receivers, registered in onCreate, update the map, the
 * pending-download set and the foreground count, then re-announce events as AudioCache.broadcast
 * actions. Maps pass between services by file name through the static cacheMaps registry. A status
 * change newer than the last confirmed save start marks the map dirty, and onDestroy saves it if
 * so.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Keys of downloads that this instance started or saw reported as DOWNLOADING. The set is null
     * rather than empty once its last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * A cache-file name whose load waits for the save in flight. The saver receiver starts that
     * load after any SAVED, CANCELLED or ERROR for the current save.
     */
    private String pendingFileName;
    /**
     * The map every API method works on. It is null after onDestroy, which is why each method
     * copies it to a local and checks it first.
     */
    private AudioCacheMap cacheMap;
    /**
     * Name of the cache file the current map belongs to. It is "" until the first
     * switchCurrentFile, and downloads are tagged with it so their results can be matched to a
     * map.
     */
    private String currentFileName;
    /**
     * Stamped by the status listener and after each load or merge; compared against lastSaveTime
     * by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in flight started; it becomes lastSaveTime once that save is confirmed. */
    private long saveStartTime;
    /**
     * Name of the save in flight, or "" when there is none. startSaver skips a second save of the
     * same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when there is none. startLoader skips the same name, and
     * the CANCELLED, FILE_NOT_FOUND and ERROR loader broadcasts act only when they match it.
     */
    private String loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started under the foreground notification that have not yet finished.
     * Each end-of-download event decrements it, clamping at zero. At zero the map is saved if
     * dirty and the service leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Installed on every map this service adopts; turns each delete result into a DELETED or an
     * ERROR broadcast.
     */
    private AudioCacheMap.DeleteCallback deleteCallback;
    /**
     * Installed on every adopted map. Each status change it receives marks the map dirty, is
     * broadcast as STATUS_CHANGE, and is passed on to listener.
     */
    private StatusListener statusListener;

    /**
     * Optional outside listener; the internal statusListener forwards each status change to it
     * when it is non-null.
     */
    private StatusListener listener;
    /**
     * Process-wide registry from cache-file name to map, through which this service and its worker
     * services find a map by the name carried in an intent. It is a ConcurrentHashMap, which
     * rejects null values, so putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them can run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the callbacks and a default map before onCreate, so those fields are already non-null
     * when the service is first used. onCreate replaces the map only when it is null or
     * AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        super();
        this.currentFileName = "";
        this.pendingFileName = "";
        this.deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public final void onDeleted(String key, String path, boolean success) {
                // The map reports each delete outcome here. Success becomes DELETED with key and
                // path; failure becomes an ERROR whose message names the path.
                if (success) {
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.deleteCallback);
        this.statusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                // Stamping the change time is what makes hasUnsavedChanges true, so the next
                // saveIfChanged writes this change out.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.STATUS", status.name());
                intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);
                // Reads listener once into a local, so the null check and the call see the same
                // value.
                StatusListener statusListener = listener;
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Each call counts one more foreground user. All calls share one notification id, so they
     * update a single notification rather than adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the name's entry, and the registry is
     * created on first use.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (map != null) {
                        cacheMaps.put(fileName, map);
                    } else {
                        cacheMaps.remove(fileName);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            Map<String, AudioCacheMap> maps = cacheMaps;
            return maps != null ? maps.get(fileName) : null;
        } else {
            return null;
        }
    }

    /**
     * Persists "notfound_" plus the name as true in the "AudioCacheService" preferences.
     * requestLoad reads this flag and will not try to merge that file again. apply writes the
     * change in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so AudioCacheSaver can find it
     * from the FILENAME extra alone. A repeat request for the name already being saved is dropped.
     * A different name replaces savingFileName, so the earlier save's broadcasts no longer match
     * and are ignored. saveStartTime becomes lastSaveTime only on a matching SAVED.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(this.savingFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, cacheMap);
                    serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME", fileName);
                    this.savingFileName = fileName;
                    this.saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, serviceIntent);
                }
            }
        }
    }

    /**
     * With no registered map for the name, an empty one becomes current (with merge set, the
     * current map is kept) and a load is started. The later LOADED broadcast calls back here with
     * merge set. With a registered map, that map is adopted and its callbacks are rewired. When
     * merge is set, the previous map's entries are folded into it.
     */
    private void switchCurrentCache(String fileName, boolean merge) {
        // A registered map means the name was loaded or handed over already; null means a load
        // must start.
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
        if (newCacheMap == null) {
            if (!merge || this.cacheMap == null) {
                // Without merge, a fresh empty map is used, so items of the previous file do not
                // carry into the new one. That previous map stays registered under its own name if
                // switchCurrentFile put it there.
                this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.deleteCallback);
            }
            this.cacheMap.statusListener = this.statusListener;
            // Registers the placeholder under the new name. If the entry is still this same map
            // when LOADED calls back, the identity check below avoids merging the map into itself.
            putCacheMap(fileName, this.cacheMap);
            startLoader(fileName);
        }
        else {
            // Rewires both callbacks, since the registered map may have been built elsewhere or
            // left detached by onDestroy.
            newCacheMap.deleteCallback = this.deleteCallback;
            newCacheMap.statusListener = this.statusListener;
            if (merge) {
                AudioCacheMap oldCacheMap = this.cacheMap;
                if (oldCacheMap != null) {
                    if (newCacheMap != oldCacheMap) {
                        newCacheMap.merge(oldCacheMap);
                    }
                }
            }
            this.cacheMap = newCacheMap;
        }
        // Assigned after the map is in place, so a downloader event compared against
        // currentFileName never pairs the new name with the old map.
        this.currentFileName = fileName;
    }

    /**
     * Saves under the current name only when a change is newer than the last confirmed save start.
     * It is used when the last download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Tells clients that a requested item already exists on disk, with the same FROM_URI and
     * TO_PATH extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so nothing is dirty until the first change. Example: a change at 1000
     * with lastSaveTime 900 is dirty. A save started at 1200 and confirmed sets lastSaveTime to
     * 1200, which is clean. A change at 1250 during that save would stay dirty.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused. The channel id "audio_cache" matches the channel onCreate creates on
     * API 26 and up. Fields set by a PROGRESS update, such as the progress bar, stay on the
     * builder for later builds unless they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    private void saveCache(String fileName) {
        this.startSaver(fileName, this.cacheMap);
    }

    /**
     * An ArraySet keeps the usually small set compact. It is created lazily because the receivers
     * drop it to null once it empties.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * A load of the name already loading is not repeated. A load of the pending name clears
     * pendingFileName, because this load fulfils it. The loader starts as a plain service, unlike
     * the saver, which starts as a foreground service.
     */
    final void startLoader(String fileName){
        if(fileName != null && fileName.length() > 0){
            // loadingFileName is cleared by a LOADED for the current name, or by CANCELLED,
            // FILE_NOT_FOUND or ERROR for a plain load, so only then can the same name load again.
            if(!fileName.equals(this.loadingFileName)){
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                this.startService(serviceIntent);
                if(fileName.equals(this.pendingFileName)){
                    this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * This method and the two setters below forward to the current map and do nothing once
     * onDestroy has cleared it.
     */
    public final void setItemProgress(String key, int progress) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Announces a finished download with its source URI and local path. It is sent for the current
     * map and again for downloads recorded by the updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the per-item flag that DOWNLOADED sets to true and a completed delete resets to false.
     */
    public final void setItemFlag(String key, boolean flag) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a new
     * download was started. Returns false when there is no map, the key is empty, or there is no
     * network. A cached entry whose file has vanished falls through and is downloaded again.
     */
    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a second request for a download in progress starts nothing and does
        // not touch the foreground count.
        if (this.isPendingDownload(key)) {
            return true;
        }

        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null && key != null && key.length() > 0) {
            // overwrite only skips this cached-on-disk check. It does not change what is sent to
            // the downloader.
            if (!overwrite) {
                if (cacheMap.isCached(key)) {
                    String path = cacheMap.getFilePath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        // Re-marks the item READY, which also stamps lastChangeTime through the
                        // status listener when the map calls it.
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        this.broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
            }

            // Without a connection nothing is queued and the item keeps its status.
            if(NetworkUtils.isConnected()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // mkdirs result is ignored; an existing directory returns false, which is not an
                // error here.
                File directoryFile = new File(cacheMap.getDirectory());
                directoryFile.mkdirs();
                // The new path is stored in the map before the intent is built, so TO_PATH carries
                // the stored value and later events can find the file through the map.
                String path = cacheMap.getNewFilePath(key);
                cacheMap.setFilePath(key, path);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI", key);
                serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.TO_PATH", cacheMap.getFilePath(key));
                serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. FileDownloaderReceiver
                // compares this tag with currentFileName to tell whether a result belongs to the
                // current map.
                serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is sent as false whatever the overwrite argument was.
                serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.example.life_goes_on_bts_song_offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // One foreground start per download pairs with one decrement when that download
                // ends. The notification starts with empty text until PROGRESS fills in the file
                // name.
                this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                startService(serviceIntent);
                // Added after the service start, so isPendingDownload blocks repeat requests until
                // a DOWNLOADED, CANCELLED or ERROR result removes the key.
                this.addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean downloadItem(String key) {
        return this.downloadItem(key, false, false, null);
    }

    /**
     * Returns "" once the map is gone.
     */
    public final String getCacheDirectory() {
        AudioCacheMap map = this.cacheMap;
        if (map != null) {
            return map.getDirectory();
        }
        return "";
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING, and returns for any other
     * status. The outcome comes back later as a FileDownloader CANCELLED broadcast, which updates
     * status and foreground count.
     */
    public final void cancelDownload(String key) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED) {
            }
            else {
                if (status != CacheItem.Status.DOWNLOADING) {
                    return;
                }
            }

            // The CANCEL action goes to FileDownloader by explicit component, with the key to stop
            // and the current file name.
            Intent intent = new Intent("com.example.life_goes_on_bts_song_offline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI", key);
            intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            this.startService(intent);
        }
    }

    /**
     * Announces a removed file for the given key and path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used where no specific text
     * exists.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null, since length is read at once.
     */
    public final void requestLoad(String fileName) {
        // Merge the given cache file into the current one, unless it is
        // known to be missing or is the current file
        if(fileName.length() > 0){
            // The flag is set after a file was merged and deleted or was reported missing, so a
            // known-absent file costs no loader start.
            boolean notFound = false;
            if(fileName.length() > 0){
                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(sharedPreferences != null){
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if(!notFound){
                if(!fileName.equals(this.currentFileName)){
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME", fileName);
                    // MERGE_AND_DELETE makes the loader receiver fold the loaded map into the
                    // current one and delete the file. This path does not use loadingFileName, so
                    // it can run beside a normal load.
                    serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.MERGE_AND_DELETE", true);
                    this.startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Error with a human-readable message; FILE holds a key or a file name, depending on the
     * caller.
     */
    final void broadcastErrorMessage(String fileName, String message){
        Intent intent = new Intent();
        intent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null. Switching to the current name does nothing. From no current name,
     * the switch keeps and merges the items gathered so far. Otherwise the old map is registered
     * and saved under its old name before an unmerged switch. Example: from "a" to "b", map A is
     * saved as "a" and an empty map loads "b". With no map, as after onDestroy, the switch runs
     * unmerged and nothing is saved.
     */
    public final void switchCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }

                if (this.currentFileName == null || currentFileName.length() <= 0) {
                    this.switchCurrentCache(fileName, true);
                    return;
                }
                AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
                this.saveCache(this.currentFileName);
            }
            this.switchCurrentCache(fileName, false);
        }
    }

    /**
     * False for a null key or when no set exists.
     */
    final boolean isPendingDownload(String key) {
        boolean result = false;
        if(this.pendingDownloads != null){
            if(key != null){
                if(this.pendingDownloads.contains(key)){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Needs a connected network and a cached key; it then returns true even when the stored path
     * is empty and nothing is done. An existing file is deleted in the background and reported
     * through the callback. A missing file is reset at once with no broadcast.
     */
    public final boolean deleteItem(String key) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            if (key != null && key.length() > 0
                    && NetworkUtils.isConnected() && this.cacheMap.isCached(key)) {
                // final so the asynchronous callback can capture it for its broadcasts.
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if(file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public final void onResult(boolean deleted) {
                                if (deleted) {
                                    // Reads the field rather than the local copy, so the entry is
                                    // reset in whichever map is current when the result arrives;
                                    // after onDestroy, in the map the delete started from.
                                    AudioCacheMap current = AudioCacheService.this.cacheMap != null ? AudioCacheService.this.cacheMap : cacheMap;
                                    current.setFlag(key, false);
                                    current.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else{
                        // No file is left to delete, so the entry is reset directly to the same
                        // state a successful delete produces.
                        cacheMap.setFlag(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * This method and the accessors below return false or "" when the map is gone.
     */
    public final boolean isItemDownloaded(String key) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean isItemCached(String key){
        AudioCacheMap cacheMap = this.cacheMap;
        if(cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemFilePath(String key) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getItemDirectory(String key) {
        AudioCacheMap map = this.cacheMap;
        if (map != null) {
            return map.getDirectoryFor(key);
        }
        return "";
    }

    /**
     * Announces that the named file was loaded or merged into the current map.
     */
    final void broadcastLoaded(String fileName){
        Intent intent = new Intent();
        intent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String fileName){
        Intent intent = new Intent();
        intent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since every path below and every receiver sends through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and up. This one is low importance, hidden on
        // the lock screen, with no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        AudioCacheMap cacheMap = this.cacheMap;
        // Replaces a missing map or the shared EMPTY sentinel, so the listener below is never
        // attached to the sentinel.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY){
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.deleteCallback);
        }
        // Attaches the status listener even when the map came from the constructor.
        this.cacheMap.statusListener = this.statusListener;
        // Each receiver is registered once, guarded by its null check, and unregistered in
        // onDestroy. FileDownloader results arrive on these five actions.
        if(this.downloaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null){
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if(this.saverReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.example.life_goes_on_bts_song_offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null){
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // A fresh registration starts with no save in flight, so no stale name can block
                // startSaver.
                this.savingFileName = "";
            }
        }
        if(this.loaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.example.life_goes_on_bts_song_offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null){
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Same reset for loads, so startLoader accepts any name after registration.
                this.loadingFileName = "";
            }
        }
        if(this.updaterReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.example.life_goes_on_bts_song_offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.life_goes_on_bts_song_offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null){
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late broadcast reaches a map that is about to be
     * detached. The save starts before the map is cleared, because startSaver registers this map
     * for the saver to read. The map's callbacks are then detached, so the registered map stops
     * calling into this service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.life_goes_on_bts_song_offline.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.life_goes_on_bts_song_offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME");
            // A missing name falls back to the current file. If both are empty, startSaver gets an
            // empty name and starts nothing.
            if (((fileName == null) || (fileName.length() == 0))
                    && (this.currentFileName != null)
                    && (this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.life_goes_on_bts_song_offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
            // confirmed save started.
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(fileName);
            }
        }
        else if (action.equals("com.example.life_goes_on_bts_song_offline.AudioCache.action.LOAD_CACHE")) {
            // Same fallback for loads; an empty result makes startLoader a no-op.
            String fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0))
                    && (this.currentFileName != null)
                    && (this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            this.startLoader(fileName);
        }
        else if (action.equals("com.example.life_goes_on_bts_song_offline.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.example.life_goes_on_bts_song_offline.AudioCache.action.DOWNLOAD")) {
            // Same arguments as downloadItem, read from extras with false defaults; a missing
            // AUTOPLAY_INTENT stays null.
            String key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.life_goes_on_bts_song_offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.life_goes_on_bts_song_offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.life_goes_on_bts_song_offline.extra.AUTOPLAY_INTENT");
            this.downloadItem(key, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.example.life_goes_on_bts_song_offline.AudioCache.action.DELETE")){
            String key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI");
            this.deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Initial capacity given to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handles results from AudioCacheSaver, acting only on broadcasts for savingFileName, so
     * outcomes of a replaced save are ignored. Every handled outcome clears savingFileName and
     * starts the pending load. Only SAVED moves lastSaveTime, so after a cancelled or failed save
     * the map stays dirty and the next saveIfChanged retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.example.life_goes_on_bts_song_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(savingFileName)) {
                        // The time the save started, not the time of confirmation, becomes
                        // lastSaveTime. A status change made while the save ran has a later
                        // lastChangeTime, so hasUnsavedChanges still reports it.
                        lastSaveTime = saveStartTime;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        savingFileName = "";
                        if (pendingFileName != null) {
                            if (pendingFileName.length() > 0) {
                                // The deferred load begins only now, after the save has been
                                // confirmed.
                                startLoader(pendingFileName);
                                pendingFileName = "";
                            }
                        }
                    }
                }
            }
            else{
                // The cancellation is re-announced under the service's own CANCELLED action.
                if("com.example.life_goes_on_bts_song_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                    fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME");
                    if(fileName != null){
                        if(fileName.equals(savingFileName)){
                            broadcastCancelled(fileName);
                            savingFileName = "";
                            if(pendingFileName != null){
                                if(pendingFileName.length() > 0){
                                    startLoader(pendingFileName);
                                    pendingFileName = "";
                                }
                            }
                        }
                    }
                }
                else{
                    if("com.example.life_goes_on_bts_song_offline.AudioCacheSaver.broadcast.ERROR".equals(action)){
                        fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME");
                        if(fileName != null){
                            if(fileName.equals(savingFileName)){
                                // Reported as a generic ERROR with no message.
                                broadcastError();
                                savingFileName = "";
                                if(pendingFileName != null){
                                    if(pendingFileName.length() > 0){
                                        startLoader(pendingFileName);
                                        pendingFileName = "";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads belonging to non-current
     * cache files. A pending key is removed and ends one foreground use; a key that is not pending
     * is still announced as DOWNLOADED. A cancelled PendingIntent for autoplay is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.example.life_goes_on_bts_song_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.life_goes_on_bts_song_offline.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent;
                    if (autoplay) {
                        autoplayIntent = intent.getParcelableExtra("com.example.life_goes_on_bts_song_offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // FileDownloaderReceiver removes keys it has already counted, so a download
                    // counted there is not counted again here.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The decrement clamps at zero. The last finished download saves the map
                        // if it is dirty, then stopForeground(true) removes the notification.
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.life_goes_on_bts_song_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.KEY");
                // An empty key is ignored. A null key reaches isPendingDownload, which returns
                // false for it.
                if (key != null && key.length() <= 0) {
                }
                else {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else {
                // An updater error only releases the pending key and its foreground use; no ERROR
                // is re-broadcast.
                if ("com.example.life_goes_on_bts_song_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.KEY");
                    if (key != null && key.length() > 0) {
                        if (isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A plain load is adopted only if its file is still
     * current; a LOADED for another name changes nothing. A merge load folds the current map into
     * the loaded one, makes that map current under currentFileName, and then deletes the merged
     * file. Errors are reported only for plain loads matching loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.example.life_goes_on_bts_song_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        boolean mergeAndDelete = intent.getBooleanExtra("com.example.life_goes_on_bts_song_offline.extra.MERGE_AND_DELETE", false);
                        if (!mergeAndDelete) {
                            if (fileName.equals(currentFileName)) {
                                // With merge, the registered map is adopted, and any items
                                // gathered in the placeholder map during the load are folded into
                                // it.
                                switchCurrentCache(fileName, true);
                                if (fileName.equals(pendingFileName)) {
                                    pendingFileName = "";
                                }
                                // Stamped so the merged result counts as unsaved and is written by
                                // the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                loadingFileName = "";
                            }
                        }
                        else {
                            // Merging the current file into itself is skipped.
                            if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {
                                boolean merged = false;
                                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusListener;
                                    // The current map is merged into the loaded one, so on a key
                                    // present in both, the merge method decides which entry wins.
                                    if ((map != cacheMap) && (cacheMap != null)) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    // Registered under the current name, so a later save writes
                                    // the combined entries to the current file, not to the merged
                                    // one.
                                    AudioCacheService.putCacheMap(currentFileName, cacheMap);
                                    // Delete the merged cache file; the result is ignored
                                    File file = getFileStreamPath(fileName);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                            @Override
                                            public final void onResult(boolean deleted) {
                                            }
                                        });
                                        deleteTask.execute(path);
                                    }
                                    // Marks the merged file missing, so requestLoad will not
                                    // request it again.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (cacheMaps != null) {
                                        // The merged file's registry entry is dropped, since its
                                        // contents now live in the current map.
                                        cacheMaps.remove(fileName);
                                    }
                                    merged = true;
                                }
                                // A LOADED with no registered map for the name merges nothing and
                                // sends no broadcast.
                                if (merged) {
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(fileName);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.example.life_goes_on_bts_song_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME");
                // Only a cancellation of the load in flight is announced and clears
                // loadingFileName.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.life_goes_on_bts_song_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.life_goes_on_bts_song_offline.extra.MERGE_AND_DELETE", false);
                // A missing file for a plain load is a generic error; a missing file for a merge
                // is only remembered, so requestLoad skips it next time.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                } else {
                    markNotFound(AudioCacheService.this, fileName);
                }
            }
            else if ("com.example.life_goes_on_bts_song_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.life_goes_on_bts_song_offline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. current is true when the download was tagged with the file
     * that is current now. Events for another file are still applied to the current map when that
     * map already reports the key downloaded. Each end-of-download event releases one foreground
     * use for current or pending keys.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.AUDIO_CACHE_FILENAME");
            boolean current = fileName != null && fileName.equals(currentFileName);

            if ("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // A DOWNLOADING report also puts the key in the pending set, so repeat
                    // downloadItem calls return early and the end event is counted.
                    if (current || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.TO_PATH");
                        // Flag set before the status, so anything reacting to DOWNLOADED already
                        // sees the flag set.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.life_goes_on_bts_song_offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.life_goes_on_bts_song_offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because removal makes
                        // isPendingDownload return false.
                        boolean decrement = current || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Announced before the service may leave the foreground, so clients hear
                        // of the file first.
                        broadcastDownloaded(key, path);

                        if (decrement) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!current) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.TO_PATH");
                        if ((fileName != null) && (fileName.length() > 0)
                                && (key != null) && (key.length() > 0)
                                && (path != null) && (path.length() > 0)) {
                            // The downloader's extras are copied, so AUTOPLAY and AUTOPLAY_INTENT
                            // reach the updater. Its SAVED broadcast returns to
                            // AudioCacheUpdaterReceiver, which releases the foreground use if the
                            // key is still pending. This runs after the block above when the
                            // current map also reports the key downloaded.
                            Intent serviceIntent = new Intent("com.example.life_goes_on_bts_song_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null){
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.KEY", key);
                            serviceIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only the notification is updated; the map's progress is left untouched.
                final String key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isDownloaded(key)) {
                        long progress = intent.getLongExtra("com.example.life_goes_on_bts_song_offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.life_goes_on_bts_song_offline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.TO_PATH");
                        // Shows the last path segment, split on '/' first and then '\'. Example:
                        // "/data/cache/a.mp3" gives "a.mp3"; a path without separators is shown
                        // whole.
                        String name = "";
                        if (path != null) {
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                name = path.substring(index + 1);
                            } else {
                                name = path;
                            }
                        }
                        // Both byte counts are cast to int for setProgress, so counts above
                        // Integer.MAX_VALUE wrap.
                        Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // Uses the foreground notification's id, so it replaces that notification
                        // rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isDownloaded(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // A download tagged with the current file releases a foreground use even
                        // when the key is not in the pending set.
                        boolean isPending = current || isPendingDownload(key);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.life_goes_on_bts_song_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || cacheMap.isDownloaded(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.example.life_goes_on_bts_song_offline.extra.ERROR_MESSAGE");
                        // A non-empty message is re-broadcast with the key as FILE; otherwise a
                        // generic ERROR is sent.
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.life_goes_on_bts_song_offline.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.ERROR_MESSAGE", message);
                            broadcastIntent.putExtra("com.example.life_goes_on_bts_song_offline.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean isPending = current || isPendingDownload(key);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
