/*
 * Drives MainActivity under Robolectric against a local ad server, checking the loading countdown,
 * the interstitial built from the device profile, wallpaper and lock-screen theme setting, store
 * links and the clock. Each test starts through launch, which binds the server on a free port and
 * points SyderoSdk at it; stopAdServer closes it afterwards. Background work is awaited with
 * waitFor, which pairs real sleeps with main-looper idling, while countdown checks advance the
 * looper clock with idleFor.
 */
package com.dallelor.bluecattheme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sydero.adserver.AdServer;
import com.sydero.android.SyderoSdk;
import com.sydero.resources.RequestSigner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by launch; every test must call launch or launchToMainScreen, or stopAdServer fails on
     * null.
     */
    private HttpServer adServer;

    @After
    public void stopAdServer() {
        adServer.stop(0);
    }

    @Test
    public void startShowsTheMainScreenAtOnceUnderTheInterstitialTheServerMadeOfTheRequest() throws Exception {
        MainActivity activity = launchToMainScreen();
        // The dialog text comes from the local server, so it starts with the model, release and
        // pixel size the SDK sent.
        assertEquals(View.INVISIBLE, screen(activity, 0).getVisibility());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.startsWith(Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + ", screen [" + metrics.widthPixels + "," + metrics.heightPixels + "]"));

        // Bodies {"n":0} through {"n":1999} vary in length, so this checks that the signature's
        // length does not follow the body's.
        for (int i = 0; i < 2000; i++) {
            assertEquals(64, RequestSigner.sign(activity.getString(R.string.api_key), "{\"n\":" + i + "}").length());
        }
    }

    @Test
    public void withoutTheAdServerTheMainScreenComesAfterTheCountdown() throws Exception {
        MainActivity activity = launch(false);
        // With the server gone, the load fails and only the countdown moves things on. The main
        // view is still hidden after 29 s of looper time and shows at 30 s, with no dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(View.VISIBLE, screen(activity, 0).getVisibility());
        assertEquals(View.INVISIBLE, screen(activity, 1).getVisibility());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen(activity, 1).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second activity is destroyed 10 s into its countdown. Thirty seconds later its loading
        // view is still the one shown, so destroying the activity stops the countdown.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        left.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, screen(left.get(), 0).getVisibility());
    }

    @Test
    public void settingTheWallpaperPutsTheThemeImageOnTheScreenAndMarksTheButton() throws Exception {
        MainActivity activity = launchToMainScreen();
        Button setAsWallpaper = activity.findViewById(R.id.setAsWallpaperButton);
        setAsWallpaper.performClick();

        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertTrue(wallpaper.sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.bluecattheme)));
        assertEquals(activity.getString(R.string.set_as_wallpaper_success), setAsWallpaper.getText().toString());
        assertEquals(activity.getColor(R.color.background_button_selected), ((ColorDrawable) setAsWallpaper.getBackground()).getColor());
    }

    @Test
    public void settingTheLockScreenThemeCopiesItToTheLockerAndMakesItActive() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        installLocker();
        MainActivity activity = launchToMainScreen();
        setLockScreenTheme(activity);

        File themes = new File(Environment.getExternalStorageDirectory(), "rocket-locker/themes");
        assertArrayEquals(readAll(activity.getAssets().open("bluecattheme.json")),
                Files.readAllBytes(new File(themes, "bluecattheme/bluecattheme.json").toPath()));
        assertArrayEquals(readAll(activity.getResources().openRawResource(R.drawable.bluecattheme)),
                Files.readAllBytes(new File(themes, "bluecattheme/bluecattheme.jpg").toPath()));
        assertEquals("{\"external-active\":\"bluecattheme\"}", Files.readString(new File(themes, "config.json").toPath()));
        // The first activation logs first_activation; a repeat logs plain activation.
        assertEquals(List.of("first_activation"), analyticsActions());

        setLockScreenTheme(activity);
        assertEquals(List.of("first_activation", "activation"), analyticsActions());
    }

    @Test
    public void withTheLockerMissingDownloadActivatesTheThemeOnceTheLockerIsInstalled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launchToMainScreen();
        Button setAsScreenLocker = activity.findViewById(R.id.setAsScreenLockerButton);
        setAsScreenLocker.performClick();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(install.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        setAsScreenLocker.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.rocket.locker"), shadowOf(activity).getNextStartedActivity().getData());
        // A package-added broadcast for another package must not activate the theme; no activation
        // event may be logged.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.other")));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(), analyticsActions());

        installLocker();
        // Only the locker's own package-added broadcast, after it is installed, completes
        // activation; this is awaited with waitFor, as in setLockScreenTheme.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.rocket.locker")));
        waitFor(() -> setAsScreenLocker.getText().toString().equals(activity.getString(R.string.set_as_screen_locker_success)));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "rocket-locker/themes/config.json").exists());
    }

    @Test
    public void moreThemesAndRateOpenTheirStorePages() throws Exception {
        MainActivity activity = launchToMainScreen();
        ViewGroup main = (ViewGroup) screen(activity, 1);
        main.getChildAt(4).performClick();
        assertEquals(Uri.parse("market://search?q=pub:Dallelor"), shadowOf(activity).getNextStartedActivity().getData());
        main.getChildAt(5).performClick();
        assertEquals(Uri.parse("market://details?id=com.dallelor.bluecattheme"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void closingTheVideoAdOrTheInterstitialAfterTheThemeWasSetLaunchesTheLocker() throws Exception {
        ComponentName locker = installLocker();
        MainActivity activity = launchToMainScreen();
        setLockScreenTheme(activity);
        // getNextStartedActivity removes the intent it returns. The first call here takes the
        // start after the video ad, and the later one the start after the dialog is closed.
        Intent afterVideoAd = shadowOf(activity).getNextStartedActivity();
        setLockScreenTheme(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        for (Intent started : new Intent[] {afterVideoAd, shadowOf(activity).getNextStartedActivity()}) {
            assertEquals(locker, started.getComponent());
            assertEquals("bluecattheme", started.getStringExtra("theme"));
        }
    }

    @Test
    public void theClockShowsTheTimeAndFollowsItUntilItIsTakenOffTheScreen() throws Exception {
        // Timer threads alive before launch are subtracted from those after, leaving the ones the
        // launch started, which the clock is expected to own.
        Set<Thread> otherTimers = timerThreads();
        MainActivity activity = launchToMainScreen();
        Set<Thread> clockTimer = timerThreads();
        clockTimer.removeAll(otherTimers);
        TextView clock = (TextView) ((ViewGroup) screen(activity, 1)).getChildAt(0);
        DateTimeFormatter hoursAndMinutes = DateTimeFormatter.ofPattern("HH:mm");
        BooleanSupplier showsTheTime = () -> clock.getText().toString().equals(LocalTime.now().format(hoursAndMinutes));
        waitFor(showsTheTime);

        // Waiting for the next minute's text proves the clock updates, not just its first value;
        // this wait is why waitFor allows 65 s.
        String nextMinute = LocalTime.now().plusMinutes(1).format(hoursAndMinutes);
        waitFor(() -> clock.getText().toString().equals(nextMinute));
        TimeZone zone = TimeZone.getDefault();
        try {
            // The new zone is the current offset plus 90 minutes, e.g. UTC+02:00 (7200 s) becomes
            // 12600 s, UTC+03:30. Both the hour and minute digits change, so a clock that ignores
            // the default zone fails.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(zone.getOffset(System.currentTimeMillis()) / 1000 + 90 * 60)));
            waitFor(showsTheTime);
        } finally {
            // Restored in finally so later tests in the same JVM keep the real zone.
            TimeZone.setDefault(zone);
        }
        // Guards against an empty set, for which the final check would pass without proving
        // anything.
        assertFalse(clockTimer.isEmpty());
        ((ViewGroup) clock.getParent()).removeView(clock);
        waitFor(() -> clockTimer.stream().noneMatch(Thread::isAlive));
    }

    /** Starts the app with the ad server stand-in up, or gone from the port the SDK is pointed at. */
    private MainActivity launch(boolean adServerUp) throws Exception {
        // Port 0 lets the system pick a free port. When the server is unwanted it is stopped at
        // once, so the SDK's URL points at a port with nothing listening and the load fails. The
        // URL is set before setupActivity so any load the activity starts goes there.
        adServer = AdServer.start(0);
        SyderoSdk.serverUrl = "http://localhost:" + adServer.getAddress().getPort() + "/";
        if (!adServerUp) {
            adServer.stop(0);
        }
        return Robolectric.setupActivity(MainActivity.class);
    }

    private MainActivity launchToMainScreen() throws Exception {
        MainActivity activity = launch(true);
        // idle runs only tasks already due and does not move the looper clock, so the 30 s
        // countdown cannot be what shows the main view here.
        waitFor(() -> screen(activity, 1).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Installs the locker app, with a launcher activity. */
    private static ComponentName installLocker() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName locker = new ComponentName("com.rocket.locker", "com.rocket.locker.Main");
        // The MAIN/LAUNCHER filter lets a launcher-intent lookup for com.rocket.locker resolve to
        // this activity.
        packageManager.addActivityIfNotPresent(locker);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(locker, launcher);
        return locker;
    }

    private static void setLockScreenTheme(MainActivity activity) throws InterruptedException {
        Button setAsScreenLocker = activity.findViewById(R.id.setAsScreenLockerButton);
        // Resetting the text first keeps the wait below from passing at once on the success text
        // of an earlier call.
        setAsScreenLocker.setText(R.string.set_as_screen_locker);
        setAsScreenLocker.performClick();
        waitFor(() -> setAsScreenLocker.getText().toString().equals(activity.getString(R.string.set_as_screen_locker_success)));
    }

    /** The actions of the activation events sent to analytics. */
    private static List<String> analyticsActions() {
        // Each hit is logged as a map string, and the regex keeps just the action value:
        // {category=c, action=first_activation, label=l} gives first_activation. A message without
        // action= passes through whole and is kept only if it contains activation.
        return ShadowLog.getLogsForTag("Analytics").stream().map(log -> log.msg.replaceAll(".*action=(\\w+).*", "$1"))
                .filter(action -> action.contains("activation")).collect(Collectors.toList());
    }

    /** The threads of the java.util.Timers alive now. */
    private static Set<Thread> timerThreads() {
        // java.util.Timer names its thread Timer- plus a number, so the prefix picks out timer
        // threads, though any thread named that way is counted too.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-"))
                .collect(Collectors.toSet());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    /** The loading view (0) or the main view (1). */
    private static View screen(MainActivity activity, int index) {
        // Assumes the layout root is the first child of the content view, with the loading view at
        // index 0 and the main view at 1.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** Idles the app until the condition holds, for up to 65 s (the clock's next minute). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 2600 passes of 25 ms sleep add up to 65 s. Sleeping gives background threads real time,
        // and idle runs the main-looper tasks they posted. The final assert fails the test on
        // timeout.
        for (int i = 0; i < 2600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
