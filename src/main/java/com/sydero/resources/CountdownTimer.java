package com.sydero.resources;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Countdown that calls {@link #onFinish()} once the duration has elapsed.
 */
public abstract class CountdownTimer {

    /** Total countdown duration in millis. */
    private final long durationMillis;
    /** Interval in millis between internal checks */
    private final long tickMillis;
    private long finishTimeMillis;
    private boolean paused = false;

    /**
     * @param durationMillis The number of millis in the future from the call to {@link #start()}
     * until the countdown is done and {@link #onFinish()} is called.
     */
    public CountdownTimer(long durationMillis) {
        this.durationMillis = durationMillis;
        // Fixed at 1000 ms. There is no per-tick callback; each tick only checks the remaining
        // time again.
        this.tickMillis = 1000;
    }

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    /**
     * Stops the countdown.
     */
    public final void cancel() {
        // Removes pending checks. paused also stops a check that is already running from posting
        // the next one.
        handler.removeMessages(MSG);
        paused = true;
    }

    /**
     * Start the countdown.
     */
    public synchronized final CountdownTimer start() {
        // A zero or negative duration calls onFinish synchronously inside start().
        if (durationMillis <= 0) {
            onFinish();
        } else {
            // elapsedRealtime is not affected by wall-clock changes, so setting the clock does not
            // move the deadline.
            finishTimeMillis = SystemClock.elapsedRealtime() + durationMillis;
            handler.sendMessage(handler.obtainMessage(MSG));
            paused = false;
        }
        return this;
    }

    private static final int MSG = 1;

    /**
     * Bound to the looper of the thread that creates the timer. onFinish runs on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Shares the lock with start(), so a restart cannot change finishTimeMillis while a
            // check is in progress.
            synchronized (CountdownTimer.this) {
                final long millisLeft = finishTimeMillis - SystemClock.elapsedRealtime();

                // With less than 1000 ms left, one delayed check lands on the deadline. For
                // example, 400 ms left gives a check in 400 ms.
                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < tickMillis) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();

                    long delay;

                    // About 1000 ms minus the time spent since lastTickStart. The loop keeps the
                    // delay non-negative.
                    delay = lastTickStart + tickMillis - SystemClock.elapsedRealtime();

                    // skip to the next tick if the delay already passed
                    while (delay < 0)
                        delay += tickMillis;

                    if (!paused) {
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }

                }
            }
        }
    };

}
