/*
 * Callback interface for status changes of cache keys.
 */
package com.garnotia.life_goes_on_bts_song_offline;

/**
 * Told of each status an AudioCacheMap sets for a key.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
