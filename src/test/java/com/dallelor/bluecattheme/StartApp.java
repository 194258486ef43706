/*
 * Runs MainActivity once against a local ad server, then prints the dialog's title and message, if
 * one was shown, and the text of each main-screen child, asserting nothing.
 */
package com.dallelor.bluecattheme;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sydero.adserver.AdServer;
import com.sydero.android.SyderoSdk;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the host's part only. Starts the Sydero ad server stand-in, points the SDK at it,
 * launches MainActivity in Robolectric and prints what the main screen shows.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer adServer = AdServer.start(0);
        SyderoSdk.serverUrl = "http://localhost:" + adServer.getAddress().getPort() + "/";
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The main view is reached as the parent of the date text view, not by index.
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.date_text_view).getParent();
        // The loop has no limit. Each pass sleeps 50 ms for the load thread and advances the
        // looper clock 50 ms, so without an interstitial the 30 s countdown ends it after about
        // 600 passes.
        while (main.getVisibility() != View.VISIBLE) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Null when the countdown, not a loaded interstitial, brought up the main screen.
        AlertDialog interstitial = ShadowAlertDialog.getLatestAlertDialog();
        if (interstitial != null) {
            System.out.println("Interstitial: " + shadowOf(interstitial).getTitle() + " / " + shadowOf(interstitial).getMessage());
        }
        for (int i = 0; i < main.getChildCount(); i++) {
            // The cast holds only while every child is a TextView or a subclass such as Button.
            System.out.println("Main screen: " + ((TextView) main.getChildAt(i)).getText());
        }
        adServer.stop(0);
    }
}
