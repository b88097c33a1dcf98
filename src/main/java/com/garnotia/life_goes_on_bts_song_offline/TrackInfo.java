/*
 * Immutable set of three tags that turns missing metadata into empty strings, so views can show it
 * without null checks.
 */
package com.garnotia.life_goes_on_bts_song_offline;

/**
 * Tags read from a downloaded track; a tag the file lacks is blank.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
    }
}
