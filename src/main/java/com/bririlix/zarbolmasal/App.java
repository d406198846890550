/*
 * Sets up process-wide services when the process starts: a crash handler, a process lifecycle
 * observer, Flurry, a ViewPump font interceptor, notification channels, MainService, PushPole and
 * OneSignal. In the ":MainProcess" process onCreate returns right after the crash handler, the
 * observer and the instance are set, so only other processes run the rest. onCreate fills the
 * purchase, network and install-age fields, sends device tags to OneSignal, and then polls on a
 * Handler until PushPole is ready. When it is, subscribePushTags runs on a worker thread and reads
 * those fields to set PushPole topics. getInstance exposes the object stored in onCreate, and
 * backgrounding the app records a time through InterstitialAdManager.
 */
package com.bririlix.zarbolmasal;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.adsdk.sdk.Util;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.bririlix.zarbolmasal.common.DeviceIds;
import com.bririlix.zarbolmasal.common.NotificationOpenHandler;
import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.util.InstallDates;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;
import com.pushpole.sdk.PushPole;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application implements LifecycleObserver {

    /**
     * Set to this in onCreate; the PushPole calls in subscribePushTags and the polling task use
     * it, so they depend on onCreate having run.
     */
    private Context appContext;

    /**
     * Assigned in onCreate before the ":MainProcess" check, so it is set in every process.
     */
    private static App instance;
    /**
     * Returns the stored field even when it is null, only logging a warning, so a caller that runs
     * before onCreate gets null.
     */
    public static App getInstance() {
        if(instance == null) {
            Logger.logEvent("Warning: App Instance is NULL");
        }
        return instance;
    }

    /**
     * Runs through ProcessLifecycleOwner when the whole app moves to the background, not when a
     * single activity stops; it is registered in onCreate.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        Logger.logDebug("AAA", "App in background");
        InterstitialAdManager.recordBackgroundTime();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here so that classes in secondary dex files can be loaded by the
        // time onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Set in onCreate from the stored purchase value and read by subscribePushTags.
     */
    boolean purchased  ;
    /**
     * Built in onCreate by prefixing an empty string, so a null result becomes the text "null"
     * rather than null.
     */
    private String networkOperator;
    private String connectionType;


    /**
     * Each flag is set when the install date is less than that many days before onCreate ran, and
     * all stay false if no install date is found. An install 5 days old sets the 7- and 10-day
     * flags and leaves the 1-, 2- and 3-day flags false.
     */
    boolean installedWithin1Day = false;
    boolean installedWithin2Days = false;
    boolean installedWithin3Days = false;
    boolean installedWithin7Days = false;
    boolean installedWithin10Days = false;


    /**
     * Sends the PushPole id to OneSignal as a tag, then puts the device into or out of each
     * PushPole topic based on the fields onCreate filled. Every topic is either subscribed or
     * unsubscribed, so a later run moves a device whose state has changed. It must run after
     * PushPole is initialized and after onCreate has set connectionType and networkOperator.
     */
    public void subscribePushTags(){
        String id = PushPole.getId(appContext);
        Logger.logDebug("AAA", "subscribe Pushe Id:" + id);

        JSONObject object = new JSONObject();
        try {
            object.put("pusheId", id);
            OneSignal.sendTags(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This topic is subscribed with no condition, matching the market tag sent to OneSignal.
        PushPole.subscribe(appContext, "google");
        if (purchased) {
            PushPole.subscribe(appContext, "purchased");
            PushPole.unsubscribe(appContext, "free");
        } else {
            PushPole.unsubscribe(appContext, "purchased");
            PushPole.subscribe(appContext, "free");
        }
        // WIFI and WIMAX, compared case-insensitively, count as wifi; any other type, including
        // "null", goes to nowifi.
        if (connectionType.equalsIgnoreCase("WIFI") || connectionType.equalsIgnoreCase
                ("WIMAX")) {
            PushPole.subscribe(appContext, "wifi");
            PushPole.unsubscribe(appContext, "nowifi");
        } else {
            PushPole.unsubscribe(appContext, "wifi");
            PushPole.subscribe(appContext, "nowifi");
        }
        // Each operator code joins at most one operator topic and leaves the others; a code that
        // matches none leaves all three unsubscribed.
        if (networkOperator.equals("43211")) {
            PushPole.subscribe(appContext, "mci");
        } else {
            PushPole.unsubscribe(appContext, "mci");
        }
        if (networkOperator.equals("43235")) {
            PushPole.subscribe(appContext, "irancell");
        } else {
            PushPole.unsubscribe(appContext, "irancell");
        }
        if (networkOperator.equals("43220")) {
            PushPole.subscribe(appContext, "rightel");
        } else {
            PushPole.unsubscribe(appContext, "rightel");
        }
        if (installedWithin1Day) {
            PushPole.subscribe(appContext, "install1day");
        } else {
            PushPole.unsubscribe(appContext, "install1day");
        }
        if (installedWithin2Days) {
            PushPole.subscribe(appContext, "install2day");
        } else {
            PushPole.unsubscribe(appContext, "install2day");
        }
        if (installedWithin3Days) {
            PushPole.subscribe(appContext, "install3day");
        } else {
            PushPole.unsubscribe(appContext, "install3day");
        }
        if (installedWithin7Days) {
            PushPole.subscribe(appContext, "install7day");
        } else {
            PushPole.unsubscribe(appContext, "install7day");
        }
        if (installedWithin10Days) {
            PushPole.subscribe(appContext, "install10day");
        } else {
            PushPole.unsubscribe(appContext, "install10day");
        }

        // The userN topics hold devices that are not purchased and were installed at least N days
        // ago. A free install 5 days old joins user1, user2 and user3 but not user7 or user10, and
        // a purchased device leaves all five.
        if (!purchased && !installedWithin1Day ) {
            PushPole.subscribe(appContext, "user1");
        } else {
            PushPole.unsubscribe(appContext, "user1");
        }
        if (!purchased && !installedWithin2Days ) {
            PushPole.subscribe(appContext, "user2");
        } else {
            PushPole.unsubscribe(appContext, "user2");
        }
        if (!purchased && !installedWithin3Days ) {
            PushPole.subscribe(appContext, "user3");
        } else {
            PushPole.unsubscribe(appContext, "user3");
        }
        if (!purchased && !installedWithin7Days ) {
            PushPole.subscribe(appContext, "user7");
        } else {
            PushPole.unsubscribe(appContext, "user7");
        }
        if (!purchased && !installedWithin10Days ) {
            PushPole.subscribe(appContext, "user10");
        } else {
            PushPole.unsubscribe(appContext, "user10");
        }

    }

    /**
     * Counter read and advanced by the polling task at the end of onCreate.
     */
    int pushPoleCheckCount=5;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so crashes in the rest of onCreate are seen. A crash whose text contains
        // RemoteServiceException stores "0" under use_foreground_custom_notif, with key and value
        // both passed through UpdateFetcher.encrypt. The handler that was set before then ends
        // the process as usual.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                if(e.toString().contains("android.app.RemoteServiceException")){
                    SettingsDatabase.getInstance(getApplicationContext()).putString(UpdateFetcher.encrypt("use_foreground_custom_notif"), UpdateFetcher.encrypt("0"));
                }
                if (previousHandler != null)
                    previousHandler.uncaughtException(t, e);
            }
        });

        // Registers this object, so the ON_STOP method runs when the whole process goes to the
        // background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        appContext = this;
        instance = this;
        // Finds this process's name by matching its pid among the running processes; if there is
        // no match the name stays empty and the full setup runs.
        int pid = android.os.Process.myPid();
        String currentProcName = "";
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if( manager != null ) {
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    currentProcName = processInfo.processName;
                    break;
                }
            }
        }
        Logger.logDebug("AAA", "zarbolmasal onCreate App currentProcName=" + currentProcName);
        // the separate ":MainProcess" process skips the rest of the setup
        if(currentProcName.equals(getPackageName()+":MainProcess")){
            Logger.logDebug("AAA", "MainProcess return");
            return;
        }

        // Flurry captures uncaught exceptions and continues a session if the app comes back within
        // 10 s.
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000)
                .withLogLevel(Log.VERBOSE)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        Logger.logDebug("AAA", "Flurry Session Started");
                    }
                });
        flurryBuilder.build(this, "YOUR_FLURRY_API_KEY");



        ViewPump.Builder initbuilder = ViewPump.builder();
        // Views inflated through a ViewPump-wrapped context use PYekan by default unless their
        // fontPath attribute names another font.
        initbuilder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("font/PYekan.ttf")
                .setFontAttrId(R.attr.fontPath).build()));
        ViewPump.init(initbuilder.build());

        // Notification channels exist only from Android O. The channels differ only in their
        // importance and the three boolean arguments passed to AppUtils.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            AppUtils.createNotificationChannel(this, "my_channel_s01", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppUtils.createNotificationChannel(this, "my_channel_s02", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppUtils.createNotificationChannel(this, "my_channel_default", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppUtils.createNotificationChannel(this, "my_channel_s03", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppUtils.createNotificationChannel(this, "my_channel_s04", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppUtils.createNotificationChannel(this, "my_channel_s05", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
            AppUtils.createNotificationChannel(this, "my_channel_s06", "Default Channel", "", NotificationManager.IMPORTANCE_HIGH, true, true, true);
            AppUtils.createNotificationChannel(this, "my_channel_s07", "Default Channel", "", NotificationManager.IMPORTANCE_MAX, true, true, true);
            AppUtils.createNotificationChannel(this, "my_channel_s08", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, true, false);
            AppUtils.createNotificationChannel(this, "my_channel_s09", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, true, false, false);
            AppUtils.createNotificationChannel(this, "my_channel_s10", "Default Channel", "", NotificationManager.IMPORTANCE_DEFAULT, false, false, false);
        }

        Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
        // From Android O a service started from the background needs startForegroundService, which
        // requires the service to call startForeground soon after it starts.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        // PushPole initializes on its own thread, and the polling handler below waits for it to
        // finish before subscribing.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PushPole.initialize(App.getInstance(), false);
            }
        });
        thread.setName("Pushe.initialize");
        thread.start();


        SharedPreferences preferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        networkOperator = "" + Util.getTelephonyManager(getApplicationContext()).getNetworkOperator();
        connectionType = "" + Util.getConnectionType(getApplicationContext());

        int versionCode = 0;
        try {
            // Stays 0 if the package lookup fails; it is only sent inside the OneSignal raw tag.
            versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String purchaseCode = "0";
        // Both the key and the stored value go through UpdateFetcher; a missing entry defaults to
        // the encrypted form of "0".
        String FirstData = UpdateFetcher.encrypt("BUY_AND_SUPPORT");
        String value = UpdateFetcher.decrypt(preferences.getString(FirstData, UpdateFetcher.encrypt("0")));
        if (value.equals("Purchase done")) {
            purchased = true;
            purchaseCode = "1";
            // Purchased devices also have PushPole notifications turned off.
            PushPole.setNotificationOff(this);
        } else {
            purchased = false;
            purchaseCode = "0";
        }

        PackageManager pkgManager = getPackageManager();
        String installer = "";
        try {
            // A null installer, or an exception here, leaves the empty string in the raw tag.
            installer = pkgManager.getInstallerPackageName(getPackageName());
            if(installer == null ) installer = "" ;
        } catch (Exception e) {
            e.printStackTrace();
        }

        long installTime = 0;
        try {
            Date installDate = InstallDates.getInstallDate(getApplicationContext(), getPackageName());
            if(installDate != null){
                installTime = installDate.getTime();
                // Example: an install 30 hours old is 108000000 ms, over the 86400000 ms one-day
                // limit but under 172800000, so the 1-day flag stays false and the 2-day flag is
                // set.
                if (System.currentTimeMillis() - installTime < (long)24 * 60 * 60 * 1000) {
                    installedWithin1Day = true;
                }
                if (System.currentTimeMillis() - installTime < (long)2 * 24 * 60 * 60 * 1000) {
                    installedWithin2Days = true;
                }
                if (System.currentTimeMillis() - installTime < (long)3 * 24 * 60 * 60 * 1000) {
                    installedWithin3Days = true;
                }
                if (System.currentTimeMillis() - installTime < (long)7* 24 * 60 * 60 * 1000) {
                    installedWithin7Days = true;
                }
                if(System.currentTimeMillis() - installTime < (long)10 * 24* 60 * 60 * 1000) {
                    installedWithin10Days = true;
                }
                if( (System.currentTimeMillis() - installTime) < (long)15 * 24* 60 * 60 * 1000) {
                } else if(System.currentTimeMillis() - installTime == (long)15 * 24 * 60 * 60 * 1000) {
                } else {}
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // OneSignal is set up with this package's open handler and the NotificationReceiver below,
        // and shows notifications even while the app is in the foreground.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationOpenHandler(this))
                .setNotificationReceivedHandler(new NotificationReceiver())
                .disableGmsMissingPrompt(true)
                .filterOtherGCMReceivers(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();

        // Tag set sent on every process start: a pipe-separated raw summary, plus separate
        // operator name, market, install time, SDK level, purchase flag and two device ids.
        JSONObject object = new JSONObject();
        try {
            String networkOperatorName = Util.getTelephonyManager(getApplicationContext()).getNetworkOperatorName();
            object.put("raw", "package_name: " + getPackageName() + "| ver_code: " + versionCode + "| brand: " + android.os.Build.BRAND + "" +
                    "| model: " + android.os.Build.MODEL + "| connection_type: " + connectionType + "| operator: " + networkOperator + "| installer: " + installer);
            object.put("operator_name", networkOperatorName);
            object.put("market", "google");
            object.put("install_time", installTime);
            object.put("sdk", "" + android.os.Build.VERSION.SDK_INT);
            object.put("purchase", "" + purchaseCode);
            object.put("device_id", "" + DeviceIds.getDeviceId(getApplicationContext()));
            object.put("device_id2", "" + DeviceIds.getDeviceId2(getApplicationContext()));
            OneSignal.sendTags(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // wait for PushPole to initialize, then subscribe the push tags
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logDebug("AAA", "ad_rotate_timer_finish:" + pushPoleCheckCount);
                    // The first check runs 3 s after onCreate, then every 5 s while PushPole is
                    // not ready. pushPoleCheckCount starts at 5 and grows by 3 per check, so checks see
                    // 5, 8, ..., 59 and the one seeing 62 gives up. That is at most 20 checks, the
                    // last about 98 s in. Once PushPole is ready, subscribe runs once and nothing
                    // is reposted.
                    if( PushPole.isPushPoleInitialized(appContext) ){
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                subscribePushTags();
                            }
                        });
                        thread.setName("Pushe.subscribe");
                        thread.start();
                    } else {
                        if (pushPoleCheckCount >= 60) {
                            return;
                        }
                        // Reposts this same Runnable through the same handler, so the next check
                        // runs 5 s after this one.
                        handler.postDelayed(this, (5 * 1000));
                    }
                    // Runs after both branches, including the check that starts the subscribe
                    // thread.
                    pushPoleCheckCount += 3;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(r, 3 * 1000);
    }

    /**
     * Its method body is empty, so receiving a notification triggers nothing in this class.
     */
    class NotificationReceiver implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
        }
    }

}
