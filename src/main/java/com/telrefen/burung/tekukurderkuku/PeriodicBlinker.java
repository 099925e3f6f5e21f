/*
 * Wraps action in a Runnable that posts itself again on handler after each run for as long as
 * running is true. Clearing running ends the chain after the next run.
 */
package com.telrefen.burung.tekukurderkuku;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the main thread while running is set. Posting task
 * starts the chain; removing task from handler ends it.
 */
final class PeriodicBlinker {

    /**
     * Bound to the Looper of the thread that builds the blinker, so task runs on that thread.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    volatile boolean running;
    final Runnable task;

    PeriodicBlinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
