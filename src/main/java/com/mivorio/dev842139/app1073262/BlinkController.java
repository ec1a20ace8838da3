/*
 * Runs a task on the main thread at once and then every INTERVAL_MILLIS, by a Runnable that posts
 * itself again after each run until stop() removes it.
 */
package com.mivorio.dev842139.app1073262;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, every half second from start() until stop(); the
 * screens flip the current time's visibility with it while playback is paused.
 */
public class BlinkController {
    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posting itself after the task makes each run schedule the next, so a task that
            // throws ends the chain.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts blinking at once; a second start while blinking changes nothing. */
    public void start() {
        // Removing any pending post first keeps a single chain; two chains would run the task
        // twice every interval.
        handler.removeCallbacks(repeater);
        handler.post(repeater);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
