/*
 * Gives every test the application context and fresh static state, plus helpers shared across the
 * suite. These include reflective access to static fields, the encrypted settings store and the
 * UserInfo preferences, starting activities and draining the main looper, and reading started
 * intents and toasts. They also cover registering a market package and driving the in-app purchase
 * round trip. openWithBilling must come before buy, which clicks a button on the BuyActivity that
 * openWithBilling returns.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.util.SettingsDatabase;
import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInBuyActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Robolectric keeps one class loader for all tests, so the app's own
 * singletons and the stand-ins' switches outlive a test; they are reset before each one (each
 * test gets fresh data files, so a kept database would point at a deleted one).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricBase {

    /**
     * The current test's Application, set again before each test.
     */
    protected Context app;

    @Before
    public void resetStatics() throws Exception {
        // With the database instances nulled, getInstance opens new databases on this test's
        // files.
        app = RuntimeEnvironment.getApplication();
        set(SettingsDatabase.class, "instance", null);
        set(StoryDatabase.class, "instance", null);
        set(StartPage.class, "firstLaunch", true);
        set(InterstitialAdManager.class, "lastBackgroundTime", 0L);
        set(InterstitialAdManager.class, "lastShownTime", 0L);
        // Each ad class's fillNextLoad flag is turned off, so no ad fills unless a test turns it
        // on.
        for (Class<?> ad : new Class<?>[]{com.google.android.gms.ads.InterstitialAd.class,
                com.google.android.gms.ads.reward.RewardedVideoAd.class, com.appbrain.InterstitialBuilder.class,
                com.raykaad.Raykaad.class, ir.tapsell.sdk.Tapsell.class,
                ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoader.class,
                com.magnetadservices.sdk.MagnetInterstitialAd.class, com.magnetadservices.sdk.MagnetNativeAdvanced.class})
            set(ad, "fillNextLoad", false);
        // The push topics and the notification switch are static and would otherwise carry over
        // between tests.
        com.pushpole.sdk.PushPole.subscribedTopics.clear();
        com.pushpole.sdk.PushPole.notificationOff = false;
        ((java.util.Map<?, ?>) get(com.android.vending.billing.StandInBillingService.class, "purchases")).clear();
        // FileProvider keeps the roots of the first test's data folder, which later tests lack
        set(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /**
     * Reads a static field by name, private ones included. getDeclaredField finds only fields the
     * class declares itself, so an inherited or misspelled name throws NoSuchFieldException.
     */
    protected static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Values are unboxed into primitive fields, so 0L and true fit long and boolean fields. A
     * static final field cannot be set this way, so every field reset here must be non-final.
     */
    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected SettingsDatabase settings() {
        return SettingsDatabase.getInstance(app);
    }

    /** Stores a setting the way ControlConfigParser does: key and value encrypted. */
    protected void putSetting(String name, String value) {
        // Both key and value are encrypted, so entries stored here are found only by looking them
        // up with the encrypted key, as getSetting does.
        settings().putString(UpdateFetcher.encrypt(name), UpdateFetcher.encrypt(value));
    }

    protected String getSetting(String name) {
        // Looks up the encrypted key and decrypts what it finds; for an absent setting, decrypt
        // receives null.
        return UpdateFetcher.decrypt(settings().getString(UpdateFetcher.encrypt(name), null));
    }

    protected SharedPreferences userInfo() {
        return app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /** The purchase state as BuyActivity and BuyActivityHamrahPay store it. */
    protected void setPurchased() {
        // commit is synchronous, so an activity started right after already sees the purchase.
        userInfo().edit().putString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("Purchase done")).commit();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity to resumed; idle then runs the main-looper tasks posted during
        // start-up, so views show loaded data.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task due now on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis, running delayed tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Intent nextStarted(Activity activity) {
        // Pops one intent per call and returns null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void installMarket(String name) {
        // A PackageInfo carrying only the package name is enough for the shadow package manager to
        // report that package as installed.
        PackageInfo market = new PackageInfo();
        market.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(market);
    }

    protected static final String BILLING_BIND = "com.ada.market.service.payment.BIND";

    /** Registers the billing stand-in for the intent BuyActivity binds with, then opens BuyActivity. */
    protected BuyActivity openWithBilling() {
        // The action and package must match BuyActivity's bind intent exactly for the shadow to
        // hand it the StandInBillingService binder.
        Intent bind = new Intent(BILLING_BIND);
        bind.setPackage("com.ada.market");
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.ada.market", StandInBillingService.class.getName()), StandInBillingService.createBinder(app));
        return start(BuyActivity.class, new Intent(app, BuyActivity.class));
    }

    /** Taps a package, plays the market's purchase screen the buy intent starts, hands its result back. */
    protected Intent buy(BuyActivity activity, int button) {
        activity.findViewById(button).performClick();
        // The click sends the buy intent sender, and the shadow records the request code along
        // with the activity that was started.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent buyIntent = shadowOf((Application) app).getNextStartedActivity();
        // StandInBuyActivity runs on the buy intent, and its result code and data are fed back to
        // BuyActivity under the recorded request code.
        StandInBuyActivity market = Robolectric.buildActivity(StandInBuyActivity.class, buyIntent).setup().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(market).getResultCode(), shadowOf(market).getResultIntent());
        idle();
        return buyIntent;
    }
}
