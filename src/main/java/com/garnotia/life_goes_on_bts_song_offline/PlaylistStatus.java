/*
 * Lists the in-progress, success, error and cancelled states of a playlist's load, expand and save
 * operations, plus UNKNOWN.
 */
package com.garnotia.life_goes_on_bts_song_offline;

/**
 * Status of the last playlist operation. The PlaylistManagers store it by name in their
 * preferences, so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
