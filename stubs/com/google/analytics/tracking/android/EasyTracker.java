package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics tracker: logs each hit it is sent.
 */
public class EasyTracker {

    /**
     * A new tracker per call, unlike the library's single shared instance.
     */
    public static EasyTracker getInstance(Context context) {
        return new EasyTracker();
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", hit.toString());
    }
}
