package com.appnext.ads.fullscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Appnext full-screen video ad: there is no ad network here, so
 * {@link #loadAd()} has an ad at once and {@link #showAd()} logs it instead of playing it,
 * then closes it, telling the close listener.
 */
public class FullScreenVideo {

    private final String placementId;
    private boolean loaded;
    private OnAdClosedListener closedListener;

    /** Told when a shown ad is closed. */
    public interface OnAdClosedListener {
        void onAdClosed();
    }

    public FullScreenVideo(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setOnAdClosedListener(OnAdClosedListener listener) {
        closedListener = listener;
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
        if (closedListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    closedListener.onAdClosed();
                }
            });
        }
    }
}
