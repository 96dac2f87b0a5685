/*
 * Runs a caller's Runnable on the main looper every 500 ms: each tick runs it and then reposts
 * itself, so the chain goes on until stop() removes the pending post.
 */
package com.obvavik.moalmanshawi;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second between start() and stop(). */
public class RepeatingTimer {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public RepeatingTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // Without this, calling start twice would chain two ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
