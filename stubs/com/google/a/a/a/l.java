package com.google.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics tracker (com.google.a.a.a.l): logs each hit it is sent.
 */
public class l {

    public static l a(Context context) {
        return new l();
    }

    public void a(Map<String, String> hit) {
        Log.i("Analytics", hit.toString());
    }
}
