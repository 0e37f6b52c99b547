/*
 * Calls the given tick over and over on the main thread. start() posts the loop once; each run
 * calls tick, then posts itself again 500 ms later, until stop() removes the pending post.
 */
package com.milevo.christmaswhitemp3offline;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start() and stop(). */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this guard, a second start() would post a second loop, and the tick would run
        // twice as often.
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
