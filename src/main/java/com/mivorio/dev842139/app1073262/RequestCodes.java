/*
 * Hands out increasing codes from one process-wide counter; the first call gives 1001.
 * AtomicInteger keeps callers on different threads from getting the same code.
 */
package com.mivorio.dev842139.app1073262;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for the screens' PendingIntents. Each call gives a new one, so two PendingIntents
 * that differ only in their extras never stand for each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
