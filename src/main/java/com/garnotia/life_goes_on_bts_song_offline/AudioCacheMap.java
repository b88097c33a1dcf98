/*
 * Keeps per-key download state in an access-ordered LinkedHashMap, so each get or put moves a key
 * to the newest end and removeEldestEntry evicts from the oldest end. Item reads and writes go
 * through methods synchronized on the map. The two volatile listener fields are read once into
 * locals and called outside that lock. Getters return copies, so callers never hold live items.
 * read and write turn the map into and out of a JSON object with the same keys, kept in the app's
 * private files directory.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: per key (the address a file is downloaded from) a CacheItem. It holds at most
 * its capacity of items; adding one more drops the least recently used item, deletes its file and
 * reports that through deleteCallback. Files lie in the audio_cache folder of the temporary
 * directory, which Android points at the app's cache directory.
 */
public class AudioCacheMap {
    /**
     * success is true whenever the file is gone afterwards, even if it was already missing before
     * the delete.
     */
    interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that holds nothing; AudioCacheService never attaches its listener to it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because they can be set without the map's lock; either may be null, and then no
     * notice is sent.
     */
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // 16 and 0.75 are the usual initial size and load factor; true makes iteration follow
        // access order, eldest first.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion. With capacity 3, adding a fourth key makes size() 4,
                // so the least recently touched entry is dropped. With capacity 0, as in EMPTY,
                // each new key is evicted at once.
                if (size() <= capacity) {
                    return false;
                }
                drop(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void drop(String key, String path) {
        // An item that never got a file has an empty path; nothing is deleted and the callback is
        // not told.
        if (path.length() == 0) {
            return;
        }
        File file = new File(path);
        boolean success = file.delete() || !file.exists();
        DeleteCallback callback = deleteCallback;
        if (callback != null) {
            callback.onDeleted(key, path, success);
        }
    }

    /**
     * Creates the entry on first use, so every setter adds the key if it is missing. Callers hold
     * the map's lock, except read, whose map is not yet shared.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Not atomic: another thread can run between the two calls and see the new progress with the
     * old status.
     */
    void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    void setStatus(String key, CacheItem.Status status) {
        // Only the assignment is locked; the listener runs after the lock is released.
        synchronized (this) {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /** Whether the map lists the key; its file may be gone. */
    synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * False for unknown keys and for listed keys with the flag unset. The get still counts as
     * access and moves a listed key to the newest end, but never adds one.
     */
    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * An unknown key gives READY here and an empty string from getFilePath, taken from a blank
     * item that is not added.
     */
    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    synchronized CacheItem getItem(String key) {
        // The copy keeps callers from changing the stored item.
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    String getDirectory() {
        // Derived from the java.io.tmpdir property on each call rather than stored.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** The folder of the key's file, or the cache directory while the key has none. */
    String getDirectoryFor(String key) {
        String path = getFilePath(key);
        // An empty path means no file yet; otherwise it is the parent of the stored path, wherever
        // that path was set.
        return path.length() > 0 ? new File(path).getParent() : getDirectory();
    }

    /**
     * A path in the cache directory for the key: the hash of the key, then the last part of it.
     */
    String getNewFilePath(String key) {
        // Takes the text after the last slash, or the whole key when there is none, because
        // lastIndexOf gives -1 and substring(0) follows. Every character other than a letter,
        // digit, dot, underscore or dash becomes an underscore, so a key ending in /my song.mp3
        // gives my_song.mp3.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole key keeps apart two keys that share a last part. A negative
        // hashCode gives eight hex digits of its two's-complement value.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Folds the other map's items into this one; where both hold a key, the other's item wins.
     */
    void merge(AudioCacheMap other) {
        // Copies are taken under the other map's lock and added under this one's, so the two locks
        // are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll inserts through put, so the eviction rule may drop this map's oldest items
            // and delete their files.
            items.putAll(copies);
        }
    }

    /**
     * Reads the map saved in the named file of the app's files directory. FileNotFoundException
     * when there is none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8, the charset that write uses.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // A loaded map starts with no delete callback and no status listener.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = map.item(key);
                // valueOf throws IllegalArgumentException for a name not in Status; the catch
                // below turns that, like malformed JSON, into an IOException.
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.progress = value.getInt("progress");
                item.flag = value.getBoolean("flag");
                item.filePath = value.getString("filePath");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Saves the map to the named file of the app's files directory. Synchronized, so that two
     * writers of the same map and file finish one after the other and the later state is kept.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Iterating the entry set does not count as access, so saving leaves the recency order
            // as it was.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // These field names must match the ones read expects; status is stored by its enum
                // name.
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("progress", item.progress).put("flag", item.flag)
                        .put("filePath", item.filePath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The JSON is fully built before the file is opened, so a JSON failure leaves the old file
        // untouched. MODE_PRIVATE replaces the old file's contents.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
