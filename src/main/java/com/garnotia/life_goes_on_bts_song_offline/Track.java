/*
 * Plain holder for a track's fixed text fields and one changeable downloaded-file path.
 */
package com.garnotia.life_goes_on_bts_song_offline;

/**
 * One track of a playlist, built from one index of the four string arrays. file is the path of
 * its downloaded copy, or null while it has none.
 */
public class Track {
    final String url;
    final String title;
    final String description;
    final String type;
    /**
     * Volatile, so a path set on one thread is seen by reads on another thread without locking.
     */
    volatile String file;

    Track(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
