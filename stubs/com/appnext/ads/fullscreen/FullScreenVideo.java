package com.appnext.ads.fullscreen;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Appnext full-screen video ad: there is no ad network here, so
 * {@link #loadAd()} has an ad at once and {@link #showAd()} logs it instead of playing it.
 */
public class FullScreenVideo {

    private final String placementId;
    private boolean loaded;

    public FullScreenVideo(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        loaded = false;
        Log.i("Appnext", "video ad shown for " + placementId);
    }
}
