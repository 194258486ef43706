package com.sydero.interfaces;

/**
 * Interface definition for a callback to be invoked when an interstitial has been closed.
 */
public interface OnInterstitialClosedListener {

    /** Called when an interstitial is closed */
    void onInterstitialClosed();
}
