/*
 * Shows the current time in a TextView as two-digit hours and minutes in 24-hour form, refreshed
 * every second. A java.util.Timer fires on its own thread, and its task only posts a Runnable to a
 * Handler so that tick() and setText run on the thread that built the view. The timer starts in
 * every constructor and stops when the view is detached from its window.
 */
package com.dallelor.bluecattheme;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class DigitalClockView extends TextView {

    private Timer timer;
    private int seconds;
    private int hours;
    private int minutes;

    public DigitalClockView(Context context) {
        super(context);
        initClock();
    }

    public DigitalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock();
    }

    public DigitalClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClock();
    }

    /**
     * Field initializers run before each constructor body, so tickTask and handler both exist
     * before initClock() schedules the timer.
     */
    private final TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(updateRunnable);
        }
    };

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * view, normally the UI thread.
     */
    final Handler handler = new Handler();

    final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    private void tick() {

        Calendar calendar = Calendar.getInstance();
        hours = calendar.get(Calendar.HOUR_OF_DAY);
        minutes = calendar.get(Calendar.MINUTE);
        seconds = calendar.get(Calendar.SECOND);

        if (seconds % 2 == 0) {
            // A fresh Calendar is read on every tick, so 21:05:07 shows "21:05" whether the second
            // is odd or even.
            setText(String.format("%02d:%02d", hours, minutes));
        } else {
            setText(String.format("%02d:%02d", hours, minutes));
        }

    }

    private void initClock() {

        timer = new Timer();

        // Intialize the time
        Calendar calendar = Calendar.getInstance();
        hours = calendar.get(Calendar.HOUR_OF_DAY);
        minutes = calendar.get(Calendar.MINUTE);
        seconds = calendar.get(Calendar.SECOND);

       // A zero delay sets the text at once; with fixed-rate scheduling, runs that start late are
       // followed by quick catch-up runs.
       timer.scheduleAtFixedRate(tickTask, 0, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A cancelled Timer cannot be scheduled again, so the clock stays frozen if this view is
        // attached once more.
        timer.cancel();
    }

}
