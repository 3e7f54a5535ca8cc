/*
 * Schedules and cancels the arbiter's delayed commands on a Handler bound to the main looper, so
 * they run on the UI thread.
 */
package no.fenvavex.android.bikecomputer;

import android.os.Handler;
import android.os.Looper;

/**
 * {@link TrainerCommandArbiter.Scheduler} backed by a main-thread {@link Handler}.
 */
public class HandlerScheduler implements TrainerCommandArbiter.Scheduler {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void postDelayed(Runnable command, long delayMs) {
        mHandler.postDelayed(command, delayMs);
    }

    @Override
    public void cancel(Runnable command) {
        // Removes every still-pending post of this same Runnable instance.
        mHandler.removeCallbacks(command);
    }
}
