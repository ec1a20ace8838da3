package com.mivorio.dev842139.app1073262;

/**
 * Marks a service that loads and saves in the background (the screens keep one as pendingLoader).
 */
public interface TaskLoader {
}
