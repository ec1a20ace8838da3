/*
 * Holds the cache's mutable record for one track, with public fields that callers read and set
 * directly.
 */
package com.mivorio.dev842139.app1073262;

/**
 * What the cache knows about one track: its state, whether its downloaded file is kept (pinned),
 * the file's name in the cache folder and the track's saved progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /**
     * A new item starts as NONE, not pinned, with zero progress.
     */
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /** Name of the downloaded file in the cache folder, "" until a download is queued. */
    public String localPath = "";
    public int progress;

    /** A fresh item for a track the cache does not know. */
    public static CacheItem empty() {
        // Each call builds a new object, so callers may change it without touching another track's
        // item.
        return new CacheItem();
    }
}
