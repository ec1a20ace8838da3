/*
 * Names each stage of loading, expanding and saving a playlist, with its outcome. The name is what
 * gets stored, so renaming a constant changes how saved values read back.
 */
package com.mivorio.dev842139.app1073262;

/**
 * The state of a playlist manager's last job. The managers store its name in their shared
 * preferences and send it as the STATUS extra of their broadcasts.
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
