package com.sydero.interfaces;

/**
 * Interface definition for a callback to be invoked when an interstitial ready to be displayed.
 */
public interface OnInterstitialLoadedListener {

    /** Called when an interstitial is loaded and ready to be displayed */
    void onInterstitialLoaded();
}
