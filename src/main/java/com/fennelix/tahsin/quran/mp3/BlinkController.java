/*
 * Runs the tick on the main thread at once and then every INTERVAL_MILLIS, through a runnable that
 * posts itself again until stop() removes it.
 */
package com.fennelix.tahsin.quran.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
final class BlinkController {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing any pending run first keeps a repeated start() from running two loops at once.
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
