/*
 * Shows a theme screen: first a loading view, then a main view with wallpaper, lock-screen,
 * more-themes and rate buttons. onCreate inflates both stubs, shows loading and starts the ad SDK.
 * It then shows the main view at once if an interstitial is ready; otherwise a 30 s countdown
 * runs, and it ends early when the SDK reports a loaded interstitial. showMain and the button
 * handlers call showAdIfReady with a trigger id, and closing either kind of ad calls
 * launchParentApp. Lock-screen activation needs the parent package; if it is missing, a dialog
 * opens the store and a package-added receiver resumes activation.
 */
package com.dallelor.bluecattheme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.appnext.ads.fullscreen.FullScreenVideo;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.sydero.android.SyderoSdk;
import com.sydero.interfaces.OnInterstitialClosedListener;
import com.sydero.interfaces.OnInterstitialLoadedListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

        /**
     * The instance of the {@link MainActivity},
     * will be used when copy task finishes.
     */
    private static MainActivity instance;

        /**
     * full screen ad
     * */
    private static String fullScreenAdId = "YOUR_APPNEXT_PLACEMENT_ID";


    /**
     * The progress view, shown until the main view is displayed.
     */
    private View loadingView;

    /**
     * The main view, built over initial layout.
     */
    private View mainView;

    /**
     * The action buttons
     */
    private Button setAsWallpaperButton;
    private Button setAsScreenLockerButton;

    private AlertDialog installDialog;

    private PackageChangeReceiver installReceiver;

    /**
     * fullscreenVideo
     * */
    private FullScreenVideo fullScreenVideo;

    /**
     * is an ad shown?
     * */
    private boolean adShown;

    /**
     * set as screen locker ?
     * */
    private boolean screenLockerSet = false;

    /**
     * The timeout before showing main view.
     */
    private long timeoutMillis = 30000;

    /**
     * Countdown before showing the main view, and the millis left on it.
     */
    private CountDownTimer countdownTimer;
    private long remainingMillis = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Kept static so activate() can hand this activity to ThemeCopyTask.
        instance = this;

        // FullScreenVideo-Ad start
        fullScreenVideo = new FullScreenVideo(this, fullScreenAdId);
        // Closing the video clears adShown and opens the parent app only if a lock screen was just
        // set.
        fullScreenVideo.setOnAdClosedListener(new FullScreenVideo.OnAdClosedListener() {
            @Override
            public void onAdClosed() {
                adShown = false;
                launchParentApp();
            }
        });
        fullScreenVideo.loadAd();

        // Order matters: showMain uses mainView without a null check, so both stubs must be
        // inflated before the loading view or the main view can be shown.
        inflateLoadingView();
        inflateMainView();
        showLoading();
        initSdk();
        // With an interstitial already ready, no countdown is made and countdownTimer stays null,
        // which onInterstitialReady and onDestroy both allow for.
        if (SyderoSdk.isInterstitialReady() == false) {
            startCountdown();
        } else {
            showMain();
        }
    }

    private void initSdk() {
        SyderoSdk.initialize(this, getResources().getString(R.string.api_key));
        SyderoSdk.setOnInterstitialLoadedListener(new OnInterstitialLoadedListener() {
            @Override
            public void onInterstitialLoaded() {
                // onInterstitialReady changes views, so it is posted to the UI thread whatever
                // thread the SDK calls from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onInterstitialReady();
                    }
                });
            }
        });

        SyderoSdk.setOnInterstitialClosedListener(new OnInterstitialClosedListener() {
            @Override
            public void onInterstitialClosed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adShown = false;
                        launchParentApp();
                    }
                });
            }
        });
    }

    public void onInterstitialReady() {
        // remainingMillis is above zero only between an onTick and onFinish. If the countdown
        // already finished, or never started, nothing happens here, so showMain runs once.
        if (countdownTimer != null && remainingMillis > 0) {
            countdownTimer.cancel();
            remainingMillis = 0;
            showMain();
        }
    }

    /**
     * Trigger 1 shows the SDK interstitial if one is ready; any other trigger shows the
     * full-screen video if it is loaded. The result is adShown, which stays true from an earlier
     * ad until a close listener clears it.
     */
    public boolean showAdIfReady(Activity activity, int triggerId) {
        if (SyderoSdk.isInterstitialReady()) {
            if (triggerId == 1) {
                SyderoSdk.showInterstitial(activity, triggerId);
                adShown = true;
            }
        }
        if (fullScreenVideo.isAdLoaded()) {
            if (triggerId != 1) {

                fullScreenVideo.showAd();
                adShown = true;
            }
        }
        return adShown;
    }


    private void inflateLoadingView()
    {
        // A ViewStub can be inflated only once, because inflate() replaces it in the hierarchy.
        ViewStub stub = findViewById(R.id.stub_progress);
        stub.setLayoutResource(R.layout.progress);
        loadingView = stub.inflate();
    }

    public void showLoading()
    {
        if (mainView != null) {
            mainView.setVisibility(View.INVISIBLE);
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    private void startCountdown() {
        // Runs for 30000 ms and ticks each 1000 ms. onTick records the time left for
        // onInterstitialReady, and onFinish shows the main view.
        countdownTimer = new CountDownTimer(timeoutMillis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Zeroing first stops a later onInterstitialReady from calling showMain a second
                // time.
                remainingMillis = 0;

                showMain();
            }
        }.start();
    }

    private void inflateMainView() {

        ViewStub stub = findViewById(R.id.stub_main);
        stub.setLayoutResource(R.layout.main);
        mainView = stub.inflate();

        // The buttons live in the layout just inflated, so they can be found only after
        // stub.inflate().
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperButton);
        setAsScreenLockerButton = findViewById(R.id.setAsScreenLockerButton);
        setDateText();

    }

    private void setDateText () {

        // The pattern gives the full weekday, the full month name and a two-digit day in the
        // default locale. It is set once at inflation and is not refreshed later.
        String dateText = new SimpleDateFormat("EEEE, MMMM dd").format(new Date());
        TextView dateTextView = findViewById(R.id.date_text_view);
        dateTextView.setText(dateText);

    }



    public void showMain() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
        }
        // Trigger 1 selects the SDK interstitial; the ad is requested before the main view becomes
        // visible.
        showAdIfReady(this, 1);
        mainView.setVisibility(View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from calling showMain after destruction; the receiver may
        // already be gone, which the override below tolerates.
        SyderoSdk.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        unregisterReceiver(installReceiver);
    }

    /**
     * Unregister a receiver for safety
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. onPackageInstalled already unregisters installReceiver, so a second call
        // from onDestroy is ignored here.
        try {
            if(receiver != null) {
                super.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }
    }

    public void onClickSetAsWallpaper(View target) {
        // The pending text is set before setStream, which runs on the UI thread.
        setAsWallpaperButton.setText(getResources().getString(R.string.set_as_wallpaper_pending));
        setAsWallpaperButton.setBackgroundColor(getResources().getColor(R.color.background_button_main));
        // Start the process
        WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());

        try {
            // Any failure reading the raw resource or setting the wallpaper shows the error text
            // and returns before the ad and the analytics event.
            wpm.setStream(getResources().openRawResource(R.drawable.bluecattheme));
        } catch (Exception e) {
            setAsWallpaperButton.setText(getResources().getString(R.string.set_as_wallpaper_error));
            setAsWallpaperButton.setBackgroundColor(getResources().getColor(R.color.background_button_main));
            return;
        }
        // Trigger 2 selects the full-screen video.
        showAdIfReady(this, 2);
        setAsWallpaperButton.setText(getResources().getString(R.string.set_as_wallpaper_success));
        setAsWallpaperButton.setBackgroundColor(getResources().getColor(R.color.background_button_selected));
        EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("theme", "set_as_wallpaper",  getString(R.string.theme_name),null).build());
    }

    public void onClickSetAsLockScreenTheme(View target) {
        if(isScreenLockerInstalled()) {
            activate();
        } else {
            showInstallDialog();
        }
    }

    private void activate() {

        // Only the first activation per app data install sends "first_activation"; consumeFirstRun
        // flips the stored flag.
        if(consumeFirstRun("first_activation")) {
            EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("theme", "first_activation",  getString(R.string.theme_name),null).build());
        } else {
            EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("theme", "activation",  getString(R.string.theme_name),null).build());
        }

        // The task gets the static instance. From Honeycomb on it uses the thread pool executor so
        // it runs in parallel; older versions use plain execute().
        ThemeCopyTask task = new ThemeCopyTask();
        task.activity = instance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }


    public void onScreenLockerSet() {
        // With this flag set, the next ad close launches the parent app, which clears the flag
        // again.
        screenLockerSet = true;
        showAdIfReady(this, 3);
        setAsScreenLockerButton.setText(getResources().getString(R.string.set_as_screen_locker_success));
        setAsScreenLockerButton.setBackgroundColor(getResources().getColor(R.color.background_button_selected));
    }

    private void showInstallDialog() {
        // A dialog already on screen is reused rather than stacked.
        if(installDialog == null || !installDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.redirect_gp)).setCancelable(false)
                    .setTitle(Html.fromHtml("<b> " + getString(R.string.theme_name) + "</b>"))
                    .setPositiveButton(getResources().getString(R.string.download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The receiver is registered before the store opens so that the
                            // install broadcast is not missed.
                            registerInstallReceiver();
                            // An empty type falls to the default branch, which opens the parent
                            // package's details page.
                            openStoreLink("");
                            dialog.dismiss();
                            EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("theme", "install_pressed",  getString(R.string.theme_name),null).build());
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                            dialog.cancel();
                            EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("theme", "later_pressed",  getString(R.string.theme_name),null).build());
                        }
                    });
            installDialog = builder.create();
            installDialog.show();

            // See if we can change the color on "Cancel" button
            Button negButton = installDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(negButton != null) {
                negButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }
    }


    private void registerInstallReceiver() {
        installReceiver = new PackageChangeReceiver(getString(R.string.parent_package)) {
            @Override
            protected void onPackageEvent() {
                // Hands the package event on to onPackageInstalled().
                onPackageInstalled();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED carries a package: URI, so the filter needs this scheme to match.
        intentFilter.addDataScheme("package");
        registerReceiver(installReceiver, intentFilter);
    }

    public void onPackageInstalled() {
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("screenlocker", "install_from_theme",  getString(R.string.theme_name),null).build());
        // Unregistered before activating, so a later package event does not activate again.
        unregisterReceiver(installReceiver);
        activate();
    }

    private void openStoreLink(String type) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        String storeUrl;


        // "themes" opens a publisher search for the account name, and "rate" opens this app's
        // details page; both add FLAG_ACTIVITY_NEW_TASK. Any other value opens the parent
        // package's page without that flag.
        switch(type) {
            case "themes" :
                storeUrl = getString(R.string.play_store_pub_search_url) + Uri.encode(getString(R.string.account));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case "rate" :
                storeUrl = getString(R.string.play_store_details_url) + getPackageName();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            default :
                storeUrl = getString(R.string.play_store_details_url) + getString(R.string.parent_package);
                break;
        }

        // If no activity can handle the URI, the exception is ignored and nothing opens.
        try {
            intent.setData(Uri.parse(storeUrl));
            startActivity(intent);
        } catch (Exception e) {
            // not able to open play store so nothing happens
        }
    }

    public void onClickMoreThemes(View target) {
        openStoreLink("themes");
        EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("theme", "more_themes",  getString(R.string.theme_name),null).build());
    }

    public void onClickRateTheme(View target) {
        openStoreLink("rate");
        EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("theme", "rate",  getString(R.string.theme_name),null).build());
    }

    private boolean isScreenLockerInstalled() {
        return ThemeStorage.isPackageInstalled(this, getResources().getString(R.string.parent_package));
    }

    /**
     * Return whether first run for the given action identifier.
     */
    private boolean consumeFirstRun(String actionId) {
        // Uses a preferences file named after the package; a missing key reads as true, meaning
        // first run.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if(prefs.getBoolean(actionId, true)) {
            // apply() writes in the background, so a second call right after already sees false in
            // memory.
            prefs.edit().putBoolean(actionId, false).apply();
            return true;
        } else {
            return false;
        }
    }

    private void launchParentApp() {
        if(screenLockerSet) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.parent_package));
            // The parent app receives the theme slug as the "theme" extra.
            intent.putExtra("theme", getResources().getString(R.string.theme_slug));
            startActivity(intent);
            screenLockerSet = false;
        }
    }

}
