/*
 * Single-method callback that delivers a track's read tags.
 */
package com.garnotia.life_goes_on_bts_song_offline;

/**
 * Receives the tags read from a track's downloaded file, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
