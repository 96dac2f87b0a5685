package com.obvavik.moalmanshawi;

/**
 * The state of a playlist manager's last job. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf, so renaming a constant breaks saved values.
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
