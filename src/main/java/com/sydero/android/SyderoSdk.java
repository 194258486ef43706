/*
 * Loads one interstitial at a time from an HTTP ad server and shows it as a dialog. initialize
 * builds the device-profile request on the caller's thread, then posts it from a background thread
 * while a countdown runs. Whichever ends first wins: the countdown and onDestroy both clear
 * pendingLoad, and the thread stores its result only if pendingLoad is still itself. A stored
 * interstitial stays until showInterstitial takes it. The two listeners are the only way callers
 * hear of either step.
 */
package com.sydero.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;

import com.sydero.interfaces.OnInterstitialClosedListener;
import com.sydero.interfaces.OnInterstitialLoadedListener;
import com.sydero.profiling.DeviceInfo;
import com.sydero.resources.CountdownTimer;
import com.sydero.resources.RequestSigner;
import com.sydero.resources.StreamUtils;
import com.sydero.resources.TimeoutConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Entry point of the Sydero SDK: loads an interstitial from the ad server and shows it.
 */
public final class SyderoSdk {

    /** The ad server's address. */
    public static String serverUrl = "http://localhost:8741/interstitial";

    /**
     * Static, so there is one listener of each kind per process and the last setter wins. The
     * loaded listener is called on the load thread, not the UI thread. It is read only when a load
     * finishes, so a listener set after that hears nothing; callers also check
     * isInterstitialReady.
     */
    private static OnInterstitialLoadedListener loadedListener;
    private static OnInterstitialClosedListener closedListener;

    /** The loaded interstitial, ready until shown. */
    private static volatile JSONObject interstitial;

    /** The load under way; a load that is no longer this one is dropped. */
    private static volatile Thread pendingLoad;
    private static CountdownTimer timeout;

    /**
     * Sends the signed device profile to the ad server and loads an interstitial,
     * within {@link TimeoutConfig#timeoutMillis}, off the UI thread.
     */
    public static void initialize(Context context, final String apiKey) {
        final String body;
        try {
            // The profile is built here, on the calling thread; if any step throws, initialize
            // returns with no load, no countdown and no listener call.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            JSONObject profile = new DeviceInfo(context).getDeviceInfo();
            profile.put("screen", StreamUtils.toJsonArray(new int[]{metrics.widthPixels, metrics.heightPixels}));
            body = profile.toString();
        } catch (Exception e) {
            return;
        }
        // If the countdown ends first, clearing pendingLoad makes the load thread's identity check
        // fail, so a late answer is discarded.
        final CountdownTimer loadTimeout = new CountdownTimer(TimeoutConfig.timeoutMillis) {
            @Override
            public void onFinish() {
                pendingLoad = null;
            }
        };
        timeout = loadTimeout;
        pendingLoad = new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("X-Api-Key", apiKey);
                    connection.setRequestProperty("X-Signature", RequestSigner.sign(apiKey, body));
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // getInputStream throws for an HTTP error status, so a rejected request such
                    // as a 403 lands in the catch and leaves no interstitial.
                    JSONObject loaded = new JSONObject(StreamUtils.readStream(connection.getInputStream()));
                    // Only the load still registered as pending may publish. A timed-out,
                    // destroyed or replaced load finds pendingLoad holding something else and
                    // drops its result silently.
                    if (pendingLoad == this) {
                        pendingLoad = null;
                        loadTimeout.cancel();
                        interstitial = loaded;
                        if (loadedListener != null) {
                            loadedListener.onInterstitialLoaded();
                        }
                    }
                } catch (Exception e) {
                    // no interstitial this time
                }
            }
        };
        loadTimeout.start();
        pendingLoad.start();
    }

    public static void setOnInterstitialLoadedListener(OnInterstitialLoadedListener listener) {
        loadedListener = listener;
    }

    public static void setOnInterstitialClosedListener(OnInterstitialClosedListener listener) {
        closedListener = listener;
    }

    public static boolean isInterstitialReady() {
        return interstitial != null;
    }

    /**
     * Shows the loaded interstitial over the activity; closing it tells the closed listener.
     */
    public static void showInterstitial(Activity activity, int triggerId) {
        // Read once into a local so the check and the dialog use the same object. Clearing the
        // field makes later calls return early until a new load completes.
        JSONObject shown = interstitial;
        if (shown == null) {
            return;
        }
        interstitial = null;
        // optString gives an empty string for a missing title or text, so a partial answer still
        // shows a dialog. Close has no handler of its own; it, back and an outside tap all dismiss
        // the dialog, so each reaches the closed listener.
        new AlertDialog.Builder(activity)
                .setTitle(shown.optString("title"))
                .setMessage(shown.optString("text"))
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (closedListener != null) {
                            closedListener.onInterstitialClosed();
                        }
                    }
                })
                .show();
    }

    /**
     * Stops a pending load.
     */
    public static void onDestroy() {
        // This does not stop the thread or its connection; it only makes the thread's final check
        // fail, so the result is dropped.
        pendingLoad = null;
        if (timeout != null) {
            timeout.cancel();
        }
    }
}
