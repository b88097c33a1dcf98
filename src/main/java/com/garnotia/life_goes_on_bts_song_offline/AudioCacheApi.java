/*
 * Declares what a bound client can ask of the audio cache service, all by key: queue or cancel a
 * download, delete an item, and query an item's state, file path and folder. It can also set an
 * item's progress, status and flag, and switch to or load a named cache file.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService makes on it.
 */
public interface AudioCacheApi {
    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getCacheItem(String key);

    boolean isItemCached(String key);

    boolean isItemDownloaded(String key);

    String getItemFilePath(String key);

    String getItemDirectory(String key);

    String getCacheDirectory();

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void switchCurrentFile(String fileName);

    void requestLoad(String fileName);
}
