/*
 * Copies a playlist track's title and url into name and path when built, and keeps the track
 * itself alongside.
 */
package com.garnotia.life_goes_on_bts_song_offline;

/**
 * A track as a player screen lists it: its name and path (the address it is played and
 * downloaded from), and the playlist's track itself.
 */
final class AudioItem {
    final String name;
    final String path;
    final Track track;

    AudioItem(Track track) {
        this.name = track.title;
        this.path = track.url;
        this.track = track;
    }
}
