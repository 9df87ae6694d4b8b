/*
 * Names each state of loading, expanding and saving a playlist, with separate cancel and error
 * outcomes for each stage.
 */
package com.lanvelin.helensparingga;

/**
 * What the PlaylistManager service last did; stored by name.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
