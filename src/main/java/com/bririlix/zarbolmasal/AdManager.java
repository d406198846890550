/*
 * Answers, for one screen, whether ads may show and which ones. The purchase flag is the only
 * cached value: the constructor reads it, and refreshAds and onInterstitialLoadRequested read it
 * again. isAdsEnabled, isInterstitialEnabled, isReturnAdSuppressed and getNativeAdCount all follow
 * that flag. Every other answer decrypts its value from the settings store on each call.
 * selectInterstitialNetwork draws an interstitial network from weighted settings. onPause, onStop
 * and onResume only move the paused flag, and that flag decides whether refreshAds does anything.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.content.Context;

import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.util.InstallDates;
import com.bririlix.zarbolmasal.util.SettingsDatabase;
import com.google.android.gms.ads.AdRequest;

import java.util.Random;

/**
 * Ad settings of one screen, read from the remote settings that ControlConfigParser stores, and
 * the screen's ad lifecycle. A user who bought the app ("Purchase done") gets no ads.
 */
public class AdManager {

    /**
     * Returned by getAdMobAppId when no app id is stored, or when the settings say not to use the
     * stored one.
     */
    private static final String DEFAULT_ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

    // Interstitial networks and the settings that weight their share of the draw
    private static final String[] INTERSTITIAL_KEYS = {
            "ExitAdsGoogleAdMobControl",
            "ExitAdsGoogleVideoAdMobControl",
            "ExitAdsAppBrainControl",
            "ExitAdsRaykaadControl",
            "ExitAdsTapsellControl",
            "ExitAdsTapsellVideoControl",
            "ExitAdsMagnetControl",
            "ExitAdsNoFillControl"
    };
    /**
     * Parallel to INTERSTITIAL_KEYS: the weight at index i belongs to the network at index i, so
     * both arrays must keep the same order and length.
     */
    private static final AppConstants.AdNetwork[] INTERSTITIAL_NETWORKS = {
            AppConstants.AdNetwork.AD_GoogleAdMob,
            AppConstants.AdNetwork.AD_GoogleVideoAdMob,
            AppConstants.AdNetwork.AD_AdAppBrain,
            AppConstants.AdNetwork.AD_Raykaad,
            AppConstants.AdNetwork.AD_TapSellInterstitial,
            AppConstants.AdNetwork.AD_TapSellVideo,
            AppConstants.AdNetwork.AD_Magnet,
            AppConstants.AdNetwork.AD_DISABLE
    };

    private Context context;
    private SettingsDatabase settings;
    private boolean purchased;
    // false: no return-to-app ad on this screen
    private boolean active = true;
    /**
     * Set by onPause and onStop and cleared by onResume. While it is set, refreshAds skips
     * reloading the purchase flag.
     */
    private boolean paused = false;

    public AdManager(Activity activity, Context context) {
        this.context = context;
        this.settings = SettingsDatabase.getInstance(context);
        loadPurchaseState();
    }

    // Read again by refreshAds and before each interstitial load, so a purchase made meanwhile
    // turns the ads off
    private void loadPurchaseState() {
        // Both the key and the stored value are encrypted, and the default is an encrypted 0.
        // Anything that fails to decrypt gives an empty string, so a missing or unreadable entry
        // counts as not purchased.
        purchased = UpdateFetcher.decrypt(context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
                .getString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("0"))).equals("Purchase done");
    }

    // Settings are read when asked for, so values a background fetch stored meanwhile take effect
    private String getSetting(String key, String defaultValue) {
        // The default is encrypted too, so a missing key decrypts back to defaultValue. An entry
        // that fails to decrypt gives an empty string instead of the default.
        return UpdateFetcher.decrypt(settings.getString(UpdateFetcher.encrypt(key), UpdateFetcher.encrypt(defaultValue)));
    }

    private int getSettingInt(String key, int defaultValue) {
        try {
            // A value that decrypts to an empty string or to non-numeric text makes parseInt
            // throw, and the caller's default is returned.
            return Integer.parseInt(getSetting(key, "" + defaultValue));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static AdRequest buildAdRequest(SettingsDatabase settings) {
        return new AdRequest.Builder().build();
    }

    public boolean isAdsEnabled() {
        return !purchased;
    }

    public boolean isInterstitialEnabled() {
        return isAdsEnabled();
    }

    // No exit ads in the version named by the settings
    public boolean isExitInterstitialDisabled() {
        // The default of -1 matches only if getVersionCode returns -1. So with no NoExitAdsVersion
        // setting, exit ads stay on.
        return getSettingInt("NoExitAdsVersion", -1) == InstallDates.getVersionCode(context);
    }

    // No Google exit ads in the version named by the settings
    public boolean isAdMobExitRestricted() {
        return getSettingInt("NoGoogleExitAdsVersion", -1) == InstallDates.getVersionCode(context);
    }

    public boolean isExitAdMobPreferred() {
        // True only for a stored value of exactly 1, and never in the version where Google exit
        // ads are restricted.
        return getSettingInt("GoogleExitInterstitial", 0) == 1 && !isAdMobExitRestricted();
    }

    /**
     * A preferred network other than AD_Null is taken as it is. Otherwise one network is drawn by
     * the Exit*Control weights (only the video networks when video is set); all weights 0 gives
     * AD_DISABLE.
     */
    public AppConstants.AdNetwork selectInterstitialNetwork(boolean video, AppConstants.AdNetwork preferred) {
        if (preferred != AppConstants.AdNetwork.AD_Null)
            return preferred;
        int[] weights = new int[INTERSTITIAL_KEYS.length];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            boolean isVideo = INTERSTITIAL_NETWORKS[i] == AppConstants.AdNetwork.AD_GoogleVideoAdMob
                    || INTERSTITIAL_NETWORKS[i] == AppConstants.AdNetwork.AD_TapSellVideo;
            if (!video || isVideo)
                weights[i] = Math.max(0, getSettingInt(INTERSTITIAL_KEYS[i], i == 0 ? 1 : 0));
            total += weights[i];
        }
        if (total <= 0)
            return AppConstants.AdNetwork.AD_DISABLE;
        // draw falls in 0..total-1. Subtracting the weights in order returns the first network
        // whose running sum passes it. Example: weights 2, 0, 3 and the rest 0 give a total of 5;
        // a draw of 3 becomes 1, then 1, then -2, so the third network is returned.
        int draw = new Random().nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            draw -= weights[i];
            if (draw < 0)
                return INTERSTITIAL_NETWORKS[i];
        }
        return AppConstants.AdNetwork.AD_DISABLE;
    }

    public String getInterstitialAdUnitId() {
        return getSetting("AdMob_AdUnit_Interstitial", "YOUR_ADMOB_INTERSTITIAL_ID");
    }

    public String getRewardedVideoAdUnitId() {
        return getSetting("AdMob_AdUnit_Video", "YOUR_ADMOB_VIDEO_ID");
    }

    // Seconds between two interstitials, and between the app going to the background and a
    // return-to-app ad
    public int getInterstitialIntervalSeconds() {
        return getSettingInt("AdsRotatePeriod", 60);
    }

    public int getReturnAdIntervalSeconds() {
        // Reads the same AdsRotatePeriod key as getInterstitialIntervalSeconds, so one setting
        // drives both; 60 when unset or unreadable.
        return getSettingInt("AdsRotatePeriod", 60);
    }

    public boolean isReturnAdSuppressed() {
        // True after setActive(false) or when the cached purchase flag is set. The flag is not
        // re-read here.
        return !active || !isAdsEnabled();
    }

    public void onInterstitialLoadRequested() {
        loadPurchaseState();
    }

    // Seconds of reading before Back may show an ad
    public int getExitAdDelay() {
        return getSettingInt("ReadingAdsOnBackPressPeriod", 30);
    }

    public String getAdMobAppId() {
        String appId = getSetting("Google_AdMob_AppId", "");
        if (appId.length() == 0 || getSetting("Not_Use_Google_AdMob_AppId", "0").equals("1"))
            return DEFAULT_ADMOB_APP_ID;
        return appId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // Native ads in a list: count, then the weights {no fill, Tapsell, Magnet}
    public int getNativeAdCount() {
        // 0 when purchased, whatever NativeAdsCount says. 10 when the setting is unset.
        return isAdsEnabled() ? getSettingInt("NativeAdsCount", 10) : 0;
    }

    public int[] getNativeAdWeights() {
        return new int[]{getSettingInt("NativeAdNoFill", 0), getSettingInt("NativeAdTapsell", 1), getSettingInt("NativeAdMagnet", 1)};
    }

    // Tapsell native banner at the top of the reading screen
    public boolean isTapsellEnabled() {
        return getSettingInt("TapsellNativeReadingTop", 1) == 1;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    // Runs a moment after onResume, off the screen's start
    public void refreshAds() {
        // Skipped between onPause or onStop and the next onResume, so a delayed call that lands
        // after the screen has left does nothing.
        if (!paused)
            loadPurchaseState();
    }

    public void onStop() {
        paused = true;
    }
}
