/*
 * Holds a playlist's identity, metadata and fixed track list, plus two helpers that produce one.
 * PlaylistLoader writes a Playlist as one JSON object and parses it back. That object holds
 * savedAtMillis, id, name, the four metadata strings, and a tracks array of url, title,
 * description, type and file. PlaylistExpander builds tracks from parallel arrays. Both helpers
 * use the LoaderState values and never let a later step overwrite CANCELLED, checking it between
 * steps so a cancelled run stops early.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name and metadata, and its tracks. It is saved to and loaded from a JSON
 * file in the app's files directory by PlaylistLoader, and built from string array resources by
 * PlaylistExpander.
 */
public class Playlist {
    final String id;
    final String name;
    String description;
    String author;
    String category;
    String artworkUrl;
    /**
     * The list itself is unmodifiable, and every caller shown passes a list no one else keeps, so
     * only each Track's file can change afterwards.
     */
    final List<Track> tracks;

    Playlist(String id, String name) {
        this(id, name, new ArrayList<Track>());
    }

    private Playlist(String id, String name, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads a playlist file, or saves a playlist to one. Its state goes from PENDING to RUNNING,
     * then to DONE or FAILED; CANCELLED may be set from another thread at any time, and is kept.
     */
    static final class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so the copy loop in read sees a state written on another thread without taking
         * the lock.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** The save time the file holds, once read; the current time once saved. */
        long savedAtMillis;
        /**
         * Stays null when read returns early on a cancel or throws.
         */
        private Playlist loaded;
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file; FileNotFoundException when it does not exist, IOException when
         * it can't be read or parsed.
         */
        void read(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns quietly, with loaded left null.
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two 8192-byte reads still decodes intact.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after every chunk, so a cancel stops the copy within one
                // buffer.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject data = new JSONObject(bytes.toString("UTF-8"));
                // getLong and getJSONArray throw JSONException when their key is missing, so a
                // file without savedAtMillis or tracks fails; all other fields are optional.
                savedAtMillis = data.getLong("savedAtMillis");
                List<Track> tracks = new ArrayList<>();
                JSONArray array = data.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // The null fallback keeps an absent field null. save stores a null field as no
                    // key at all, because JSONObject.put with a null value removes the key, so the
                    // round trip gives null back.
                    Track loadedTrack = new Track(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null));
                    loadedTrack.file = track.optString("file", null);
                    tracks.add(loadedTrack);
                }
                loaded = new Playlist(data.optString("id", null), data.optString("name", null), tracks);
                loaded.description = data.optString("description", null);
                loaded.author = data.optString("author", null);
                loaded.category = data.optString("category", null);
                loaded.artworkUrl = data.optString("artworkUrl", null);
                // finish only turns RUNNING into DONE, so a cancel that lands after parsing leaves
                // the state CANCELLED even though loaded is set.
                finish();
            } catch (IOException | JSONException e) {
                fail();
                // JSON errors are wrapped, so callers catch one exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The playlist that read found in the file.
         */
        Playlist load(Context context) {
            // Null before any read, after a failed read, or after one cancelled before parsing.
            return loaded;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time; IOException
         * when it was cancelled before it started.
         */
        void save(Context context, String filename) throws IOException {
            if (!start()) {
                // Unlike read, save reports a cancel as an IOException, so the caller can tell
                // that nothing was written.
                throw new IOException("Save of " + filename + " was cancelled");
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The stamp is taken before the JSON is built; read later restores it into
                // savedAtMillis.
                savedAtMillis = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("description", track.description).put("type", track.type).put("file", track.file));
                }
                JSONObject json = new JSONObject().put("savedAtMillis", savedAtMillis)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artworkUrl", playlist.artworkUrl)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (IOException | JSONException e) {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Only CANCELLED blocks a start, so a loader can run again after DONE or FAILED.
         */
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Guarded on RUNNING, so a cancel between start and finish is not overwritten by DONE.
         */
        private synchronized void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Any state except CANCELLED becomes FAILED, DONE included. DONE can be reached here when
         * closing the stream throws after finish.
         */
        private synchronized void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds the expanded playlist with the given id and name: one track per index of the four
     * arrays, and the metadata fields copied onto it.
     */
    static final class PlaylistExpander {
        private final String id;
        private final String name;
        String description;
        String author;
        String category;
        String artworkUrl;
        /**
         * addTracks fills this list and build copies it, so tracks added later never reach a
         * playlist that was already built.
         */
        private final List<Track> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are read in parallel by index, and urls sets the count. For example, three
         * urls give three tracks and need at least three entries in each other array, or
         * ArrayIndexOutOfBoundsException is thrown. Each call appends to the tracks already added.
         */
        PlaylistExpander addTracks(String[] urls, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.RUNNING;
                }
            }
            // Cancellation is rechecked for every track, so a cancel from another thread stops the
            // loop and keeps the tracks added so far.
            for (int i = 0; i < urls.length && !isCancelled(); i++) {
                tracks.add(new Track(urls[i], titles[i], descriptions[i], types[i]));
            }
            synchronized (this) {
                // A cancel during the loop leaves the state CANCELLED rather than DONE, which
                // shows the tracks are partial.
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            }
            return this;
        }

        Playlist build() {
            // build works in any state, so a cancelled expander still yields the tracks it
            // reached.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artworkUrl = artworkUrl;
            return playlist;
        }

        /**
         * Synchronized with the state changes in addTracks, so a cancel can't be lost between
         * their check and their write.
         */
        synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
