/*
 * Stages of loading, expanding and saving a playlist, each with its in-progress, outcome and
 * failure values, and UNKNOWN before any.
 */
package com.telrefen.burung.tekukurderkuku;

/**
 * The playlist manager's last step, kept in preferences so any component can read it.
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
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
