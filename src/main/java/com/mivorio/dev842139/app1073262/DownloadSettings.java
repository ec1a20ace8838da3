/*
 * Gives fixed answers to the download questions the cache asks; neither switch can be turned off.
 */
package com.mivorio.dev842139.app1073262;

/**
 * The app's download switches. The app has no settings screen, so both are on.
 */
public class DownloadSettings {
    /** Tracks may be downloaded into the cache, kept there and deleted from it. */
    public static boolean isDownloadDataEnabled() {
        return true;
    }

    /** Downloads left QUEUED are started again when the list is refreshed. */
    public static boolean isAutoDownload() {
        return true;
    }
}
