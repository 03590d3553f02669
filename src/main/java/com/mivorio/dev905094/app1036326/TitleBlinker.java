package com.mivorio.dev905094.app1036326;

import android.os.Handler;

/**
 * Runs a tick twice a second between start() and stop(), e.g. to blink a label.
 */
public class TitleBlinker implements Runnable {
    private static final long INTERVAL_MILLIS = 500;
    /**
     * Bound to the creating thread's Looper, which must exist; ticks run on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    @Override
    public void run() {
        tick.run();
        // Reposting itself keeps ticks coming until stop() removes the pending post.
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two chains; the first tick
        // comes 500 ms after start.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }
}
