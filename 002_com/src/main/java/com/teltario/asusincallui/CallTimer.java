package com.teltario.asusincallui;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Handler that runs the listener at fixed steps from the start time on this handler's thread,
 * without drift from late ticks.
 */
public class CallTimer extends Handler {

    private long intervalMillis = 0;
    private long baseTime = 0;
    private boolean running = false;
    private Runnable tickListener;
    private Runnable tickRunnable;

    public CallTimer(Runnable listener) {
        this.tickListener = listener;
        tickRunnable = new CallTimerCallback();
    }

    private class CallTimerCallback implements Runnable {
        @Override
        public void run() {
            tick();
        }
    }

    /**
     * The next tick is scheduled before the listener runs, so the listener can call stopTimer to
     * cancel it.
     */
    private void tick() {
        if (!running) {
            return;
        }
        long now = SystemClock.uptimeMillis();

        // Advance to the first interval boundary after now, so that ticks
        // which could not be processed in time are skipped.
        baseTime += intervalMillis;
        // Example: started at 1000ms with a 1000ms interval, a tick handled at 3500ms schedules
        // the next one for 4000ms.
        long delay = baseTime - now;
        while (delay <= 0) {
            baseTime += intervalMillis;
            delay = baseTime - now;
        }
        postAtTime(tickRunnable, baseTime);
        
        tickListener.run();
    }

    public void stopTimer() {
        removeCallbacks(tickRunnable);
        running = false;
    }

    /**
     * A non-positive interval returns false and leaves any running timer as it is. Otherwise the
     * listener runs immediately, and ticks follow every interval after that.
     */
    public boolean startTimer(long intervalMs) {
        if (intervalMs <= 0) {
            return false;
        }

        // Stop any timer that is still running before starting again.
        stopTimer();
        intervalMillis = intervalMs;
        baseTime = SystemClock.uptimeMillis();

        running = true;
        tick();
        return true;
    }
}
