package com.dallelor.bluecattheme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.sydero.adserver.AdServer;
import com.sydero.android.SyderoSdk;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer adServer;

    @After
    public void stopAdServer() {
        adServer.stop(0);
    }

    @Test
    public void startShowsTheMainScreenAtOnceUnderTheInterstitialTheServerMadeOfTheRequest() throws Exception {
        MainActivity activity = launch(true);
        waitFor(() -> screen(activity, 1).getVisibility() == View.VISIBLE);

        assertEquals(View.INVISIBLE, screen(activity, 0).getVisibility());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.startsWith(Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + ", screen [" + metrics.widthPixels + "," + metrics.heightPixels + "]"));
    }

    @Test
    public void withoutTheAdServerTheMainScreenComesAfterTheCountdown() throws Exception {
        MainActivity activity = launch(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(View.VISIBLE, screen(activity, 0).getVisibility());
        assertEquals(View.INVISIBLE, screen(activity, 1).getVisibility());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen(activity, 1).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void closingTheInterstitialAfterTheThemeWasSetLaunchesTheLocker() throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName locker = new ComponentName("com.rocket.locker", "com.rocket.locker.Main");
        packageManager.addActivityIfNotPresent(locker);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(locker, launcher);
        MainActivity activity = launch(true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        Button setAsScreenLocker = activity.findViewById(R.id.setAsScreenLockerButton);
        setAsScreenLocker.performClick();
        waitFor(() -> setAsScreenLocker.getText().toString().equals(activity.getString(R.string.set_as_screen_locker_success)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(locker, started.getComponent());
        assertEquals("bluecattheme", started.getStringExtra("theme"));
    }

    /** Starts the app with the ad server stand-in up, or gone from the port the SDK is pointed at. */
    private MainActivity launch(boolean adServerUp) throws Exception {
        adServer = AdServer.start(0);
        SyderoSdk.serverUrl = "http://localhost:" + adServer.getAddress().getPort() + "/";
        if (!adServerUp) {
            adServer.stop(0);
        }
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** The loading view (0) or the main view (1). */
    private static View screen(MainActivity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
