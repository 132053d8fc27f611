package com.elvaria.sia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every 500 ms until stopped, for blinking displays.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running) {
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * A second start while running changes nothing, so ticks never stack.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(ticker, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(ticker);
    }
}
