/*
 * Mutable per-key record. A new one is READY, with zero progress, the flag unset and an empty
 * path, the same state that empty() returns.
 */
package com.garnotia.life_goes_on_bts_song_offline;

/**
 * What an AudioCacheMap keeps per key: the download status and progress, the flag that marks the
 * file as downloaded, and the path of the file.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    int progress;
    boolean flag;
    String filePath = "";

    /**
     * An item for a key that the map does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Strings are immutable, so sharing filePath still leaves the two items independent.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.flag = flag;
        item.filePath = filePath;
        return item;
    }
}
