/*
 * One callback carries each change as the item's URI and its new CacheItem.CacheState.
 */
package com.mivorio.dev842139.app1073262;

/**
 * Told by an AudioCacheMap whenever the state of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
