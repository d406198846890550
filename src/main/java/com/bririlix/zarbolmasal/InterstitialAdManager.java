/*
 * Keeps one interstitial or video ad ready for an activity, picked from several ad networks, and
 * shows it on demand. loadAd resets the state and calls preloadAd, which asks AdManager for a
 * network and starts that network's load. The load callbacks set currentAdType and notify the
 * AdStateListener, and each failure posts another preloadAd 3 seconds later on the main-thread
 * handler. showAd acts on currentAdType, then reports onAdShown or onAdFailed; the close is
 * handled by handleAdClosed, which runs from Raykaad's close callback or from onResume. The
 * activity is expected to forward onPause, onResume and onDestroy, and the static show and
 * background timestamps are shared by every instance.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.appbrain.AdId;
import com.appbrain.InterstitialBuilder;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.magnetadservices.sdk.MagnetAdLoadListener;
import com.magnetadservices.sdk.MagnetInterstitialAd;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;
import com.raykaad.AdListener;
import com.raykaad.Raykaad;

import ir.tapsell.sdk.Tapsell;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellAdRequestListener;
import ir.tapsell.sdk.TapsellAdRequestOptions;
import ir.tapsell.sdk.TapsellAdShowListener;
import ir.tapsell.sdk.TapsellShowOptions;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdManager  {
    /**
     * AD_Null means nothing is loaded and AD_DISABLE means ads are off; any other value names the
     * network whose loaded ad showAd will try to display.
     */
    private AppConstants.AdNetwork currentAdType = AppConstants.AdNetwork.AD_Null;
    private MagnetInterstitialAd magnetInterstitial;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Bound to the main looper, so every delayed preloadAd runs on the main thread, whatever
     * thread posted it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TapsellAd tapsellVideo;
    private TapsellAd tapsellInterstitial;
    /**
     * Holds only the runnable from scheduleRetry, so onPause can cancel it; the retries posted by
     * the load callbacks are anonymous and are not stored here.
     */
    private Runnable loadRetryTask;
    private InterstitialBuilder appBrainInterstitial;
    private InterstitialAd googleInterstitial;
    /**
     * Set once a show starts and cleared by handleAdClosed or loadAd; onResume treats a true value
     * as an ad that has just been dismissed.
     */
    private boolean adShown = false;
    private Activity activity;
    private AdManager adManager;
    private int mode;
    /**
     * Zero means no load is pending. It is set when preloadAd starts and cleared on success or
     * when ads are disabled, which gates loadAd and scheduleRetry through isLoadCooldownOver.
     */
    private long lastLoadTime=0;
    private SettingsDatabase settings;
    /**
     * Static, like lastShownTime, so every instance reads the same moment and the spacing of ads
     * holds across all of them.
     */
    private static long lastBackgroundTime = 0;
    private static long lastShownTime      = 0;
    /**
     * One-shot flag, consumed by the next onResume whether or not an ad is then shown.
     */
    private boolean launchedFromHistory=false;
    private FirebaseAnalytics analytics;
    /**
     * Defaults for the Flurry and Firebase preload events, replaced through setEventNames.
     */
    private String preloadLogEventName="Exit Ads Show Preload";
    private String preloadShowEventName="exit_ads_show_preload";

    /**
     * The load and close callbacks read this field when they fire, not when the load started, so
     * they report the placement of the latest showAd call; before any show it is 0.
     */
    int placement =0;



    /**
     * One listener at a time; a new call replaces the previous one, and with null no callbacks are
     * sent.
     */
    public void setAdStateListener(AdStateListener listener) {
        this.listener = listener;
    }

    public interface AdStateListener {
        void onAdShown(int placement);
        void onAdFailed(int placement);
        void onAdClosed(int placement);
        void onAdLoaded(int placement);
    }

    private AdStateListener listener;

    /**
     * Reached at the end of showAd when nothing could be displayed. currentAdType is reset only
     * inside the listener check, so without a listener it keeps its value.
     */
    private void notifyAdFailed(int placement){
        if (listener != null) {
            listener.onAdFailed(placement);
            currentAdType = AppConstants.AdNetwork.AD_Null;
        }
    }
    private void notifyAdShown(int placement){
        // Stamped before the listener check, so isTimeValidToDisplay counts from this show even
        // when no listener is set.
        lastShownTime = System.currentTimeMillis();

        if (listener != null) {
            listener.onAdShown(placement);

        }
    }
    private void notifyAdLoaded(int placement){
        // Clearing the load time lets the next loadAd or scheduleRetry go ahead without waiting
        // 30 seconds.
        lastLoadTime=0;
        if (listener != null) {
            listener.onAdLoaded(placement);
        }
    }

    /**
     * mode is fixed for the life of the manager; 1 selects the exit-screen rules in preloadAd and
     * the exit cache name for Raykaad.
     */
    InterstitialAdManager(Activity activity, AdManager adManager, int mode) {
        Logger.logDebug("AAA", "InterstitialAds init");
        this.activity = activity;
        this.adManager = adManager;
        this.mode = mode;
        this.settings = SettingsDatabase.getInstance(activity.getApplicationContext());
        this.analytics = FirebaseAnalytics.getInstance(activity);

    }


    /**
     * True for every concrete network type, AD_AdMob included, even though showAd displays nothing
     * for that type and ends in onAdFailed.
     */
    public boolean hasAdReady(){
        if (getCurrentAdType() == AppConstants.AdNetwork.AD_Null || getCurrentAdType() == AppConstants.AdNetwork.AD_DISABLE)
            return false;
        else
            return true;
    }

    public AppConstants.AdNetwork getCurrentAdType() {
        return currentAdType;
    }

    private void preloadAd(){
        // Stamped first, so a loadAd or scheduleRetry within the next 30 seconds is ignored while
        // this load is pending.
        lastLoadTime=System.currentTimeMillis();

        // mode 1 is the exit screen
        if (!adManager.isInterstitialEnabled() || (mode == 1 && adManager.isExitInterstitialDisabled())) {
            Logger.logDebug("AAA", "interstitial ad is disable");
            // The listener is not told here; hasAdReady simply returns false until loadAd runs
            // again, and that call is no longer held back by the cooldown.
            currentAdType = AppConstants.AdNetwork.AD_DISABLE;
            lastLoadTime=0;
            return;
        }

        // On the exit screen, when AdMob is preferred, AD_GoogleAdMob is passed to
        // selectInterstitialNetwork as the second argument; in every other case AD_Null is passed.
        boolean loadAdMob = (mode == 1) && adManager.isExitAdMobPreferred();

        AppConstants.AdNetwork adType = adManager.selectInterstitialNetwork(false, loadAdMob ? AppConstants.AdNetwork.AD_GoogleAdMob : AppConstants.AdNetwork.AD_Null);

        // currentAdType is left as it was, so after loadAd it stays AD_Null and onResume will try
        // again through scheduleRetry.
        if (adType == AppConstants.AdNetwork.AD_DISABLE) {
            lastLoadTime=0;
            return;
        }

        // Logged on every attempt, the 3-second retries included, since each retry re-enters
        // preloadAd.
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("Ad Type", adType + "");
        FlurryAgent.logEvent(preloadLogEventName, eventParams, true);

        Bundle bundle = new Bundle();
        bundle.putString("ad_type", adType + "");
        analytics.logEvent(preloadShowEventName, bundle);
        Logger.logDebug("AAA", "Interstitial " + preloadLogEventName + "= " + adType);

        // AD_AdMob and AD_AdAppBrain are marked ready at once; the other networks set
        // currentAdType only in their load callbacks, so hasAdReady stays false until the callback
        // fires.
        switch (adType) {
            case AD_AdMob:
                currentAdType = AppConstants.AdNetwork.AD_AdMob;
                notifyAdLoaded(placement);

                break;
            case AD_GoogleAdMob:
                // A fresh InterstitialAd is built on each attempt and replaces the previous one,
                // together with its listener.
                googleInterstitial = new InterstitialAd(activity);
                googleInterstitial.setAdUnitId(adManager.getInterstitialAdUnitId());

                googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Checks isLoaded again before marking the ad ready; otherwise it goes the
                        // same way as a failed load.
                        if (googleInterstitial != null && googleInterstitial.isLoaded()) {
                            currentAdType=AppConstants.AdNetwork.AD_GoogleAdMob;
                            FlurryAgent.logEvent("GoogleInterstitial:Loaded", true);

                            notifyAdLoaded(placement);

                        } else {
                            FlurryAgent.logEvent("GoogleInterstitial:Not Loaded", true);
                            // The retry calls preloadAd directly, skipping the cooldown check, and
                            // asks AdManager for a network again, so the next attempt may use a
                            // different network.
                            Runnable retryLoad = new Runnable() {
                                @Override
                                public void run() {
                                    preloadAd();
                                }
                            };
                            handler.postDelayed(retryLoad, 3000);
                        }

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.logDebug("AAA", "Ad failed to load! error code: " + errorCode);
                        FlurryAgent.logEvent("GoogleInterstitial:Failed", true);
                        FlurryAgent.logEvent("GoogleInterstitial:Failed ErrorCode:"+errorCode, true);
                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);

                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.logDebug("AAA", "Ad left application!");
                        FlurryAgent.logEvent("GoogleInterstitial:LeftApp", true);
                    }

                    @Override
                    public void onAdClosed() {
                        // Goes to onAdFinished, which does nothing, so adShown and currentAdType
                        // stay set until onResume calls handleAdClosed.
                        Logger.logDebug("AAA", "Ad is closed!");
                        FlurryAgent.logEvent("GoogleInterstitial:Closed", true);

                        onAdFinished(placement);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        FlurryAgent.logEvent("GoogleInterstitial:Opened", true);
                    }
                });

                googleInterstitial.loadAd(AdManager.buildAdRequest(settings));
                break;
            case AD_AdAppBrain:
                // Marked ready right away without a load callback; whether an ad can really be
                // displayed is known only when show in showAd returns.
                appBrainInterstitial = InterstitialBuilder.create().setAdId(AdId.EXIT).preload(activity);
                currentAdType = AppConstants.AdNetwork.AD_AdAppBrain;
                notifyAdLoaded(placement);

                break;
            case AD_GoogleVideoAdMob:

                // Each attempt gets the instance from getRewardedVideoAdInstance and installs a
                // new listener on it.
                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
                rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

                    @Override
                    public void onRewardedVideoAdLoaded() {

                        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                            currentAdType=AppConstants.AdNetwork.AD_GoogleVideoAdMob;

                            FlurryAgent.logEvent("GoogleVideo:Loaded", true);
                            notifyAdLoaded(placement);
                        } else {
                            FlurryAgent.logEvent("GoogleVideo:Not Loaded", true);
                            Runnable retryLoad = new Runnable() {
                                @Override
                                public void run() {
                                    preloadAd();
                                }
                            };
                            handler.postDelayed(retryLoad, 3000);
                        }


                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                        FlurryAgent.logEvent("GoogleVideo:Opened", true);
                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                        Logger.logDebug("AAA", "Ad failed to load! error code: " + errorCode);

                        FlurryAgent.logEvent("GoogleVideo:Failed", true);
                        FlurryAgent.logEvent("GoogleVideo:Failed ErrorCode:" + errorCode, true);

                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);

                    }

                    @Override
                    public void onRewardedVideoStarted() {

                    }

                    @Override
                    public void onRewardedVideoCompleted() {

                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                        Logger.logDebug("AAA", "Ad left application!");
                        FlurryAgent.logEvent("GoogleVideo:LeftApp", true);

                    }

                    // Like the Google interstitial, the close goes to onAdFinished, so
                    // handleAdClosed waits for onResume.
                    @Override
                    public void onRewardedVideoAdClosed() {
                        Logger.logDebug("AAA", "Ad is closed!");
                        FlurryAgent.logEvent("GoogleVideo:Closed", true);

                        onAdFinished(placement);

                    }

                    @Override
                    public void onRewarded(RewardItem rewardItem) {

                    }
                });

                rewardedVideoAd.loadAd(adManager.getRewardedVideoAdUnitId(), AdManager.buildAdRequest(settings));

                break;
            case AD_Raykaad:

                // The cache name depends on mode: exit screen or in-app.
                if (mode == 1)
                    Raykaad.cachePopup(activity, "Interstitial Exit");
                else
                    Raykaad.cachePopup(activity, "Interstitial In App");

                Raykaad.popupSetListener(activity, new AdListener() {
                    @Override
                    public void onClose() {
                        Logger.logDebug("AAA", "Raykaad Interstitial Ad onClose ");

                        handleAdClosed(placement);


                    }

                    @Override
                    public void onShow() {
                        FlurryAgent.logEvent("Raykaad:Interstitial Ad Show", true);
                        Logger.logDebug("AAA", "Raykaad Interstitial Ad onShow ");
                    }

                    @Override
                    public void onClick() {
                        FlurryAgent.logEvent("Raykaad:Interstitial Ad Click", true);
                        Logger.logDebug("AAA", "Raykaad Interstitial Ad onClick ");
                    }


                    @Override
                    public void onFail() {
                        Logger.logDebug("AAA", "Raykaad Interstitial Ad onFail ");
                        FlurryAgent.logEvent("Raykaad:Interstitial Ad Fail", true);


                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);



                    }

                    @Override
                    public void onReady() {
                        Logger.logDebug("AAA", "Raykaad Interstitial Ad onReady ");
                        currentAdType=AppConstants.AdNetwork.AD_Raykaad;

                        notifyAdLoaded(placement);
                    }

                    @Override
                    public void onRequest() {
                        Logger.logDebug("AAA", "Raykaad Interstitial Ad onRequest ");
                    }
                });

                break;
            case AD_TapSellVideo:
                // The ad is kept in tapsellVideo, and currentAdType switches only when an ad is
                // available.
                Tapsell.requestAd(activity.getApplicationContext(), "YOUR_TAPSELL_APP_ID", new TapsellAdRequestOptions(1), new TapsellAdRequestListener() {
                    @Override
                    public void onAdAvailable(TapsellAd ad) {
                        Logger.logInfo("AAA", "tapsell onAdAvailable");
                        tapsellVideo = ad;
                        currentAdType = AppConstants.AdNetwork.AD_TapSellVideo;
                        notifyAdLoaded(placement);
                    }

                    @Override
                    public void onError(String error) {
                        Logger.logInfo("AAA", "tapsell onError");

                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);


                    }

                    @Override
                    public void onNoAdAvailable() {
                        Logger.logInfo("AAA", "tapsell onNoAdAvailable");

                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);


                    }

                    // With no network, no retry is scheduled. A later onResume or loadAd has to
                    // start the next load.
                    @Override
                    public void onNoNetwork() {
                        Logger.logInfo("AAA", "onNoNetwork");
                    }

                    @Override
                    public void onExpiring(TapsellAd ad) {
                        Logger.logInfo("AAA", "tapsell onExpiring");

                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);


                    }
                });
                break;
            case AD_TapSellInterstitial:
                // Same flow as the video request, but the ad is kept in tapsellInterstitial.
                Tapsell.requestAd(activity.getApplicationContext(), "YOUR_TAPSELL_APP_ID", new TapsellAdRequestOptions(1), new TapsellAdRequestListener() {
                    @Override
                    public void onAdAvailable(TapsellAd ad) {
                        Logger.logInfo("AAA", "tapsell onAdAvailable");
                        tapsellInterstitial = ad;
                        currentAdType = AppConstants.AdNetwork.AD_TapSellInterstitial;
                        notifyAdLoaded(placement);

                    }

                    @Override
                    public void onError(String error) {
                        Logger.logInfo("AAA", "tapsell onError");

                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);

                    }

                    @Override
                    public void onNoAdAvailable() {
                        Logger.logInfo("AAA", "tapsell onNoAdAvailable");

                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);


                    }

                    @Override
                    public void onNoNetwork() {
                        Logger.logInfo("AAA", "onNoNetwork");
                    }

                    @Override
                    public void onExpiring(TapsellAd ad) {
                        Logger.logInfo("AAA", "tapsell onExpiring");

                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);


                    }
                });
                break;
            case AD_Magnet:
                // Built with the application context; showAd checks isAdReady before showing it.
                magnetInterstitial = MagnetInterstitialAd.create(activity.getApplicationContext());
                magnetInterstitial.setAdLoadListener(new MagnetAdLoadListener() {
                    @Override
                    public void onFail(int code, String description) {
                        Logger.logDebug("AAA", "Magnet Interstitial Ad onFail");
                        FlurryAgent.logEvent("Magnet:Interstitial Ad Fail", true);

                        Runnable retryLoad = new Runnable() {
                            @Override
                            public void run() {
                                preloadAd();
                            }
                        };
                        handler.postDelayed(retryLoad, 3000);
                    }

                    @Override
                    public void onClose() {
                        onAdFinished(placement);
                    }

                    @Override
                    public void onReceive() {
                        Logger.logDebug("AAA", "Magnet Interstitial Ad onReceive");
                        FlurryAgent.logEvent("Magnet:Interstitial Ad Received", true);

                        currentAdType=AppConstants.AdNetwork.AD_Magnet;
                        notifyAdLoaded(placement);

                    }

                    @Override
                    public void onPreload(int code, String description) {
                        Logger.logDebug("AAA", "Magnet Interstitial Ad onPreload");
                    }
                });
                magnetInterstitial.load("YOUR_MAGNET_AD_UNIT_ID");
                break;

            // An unknown network disables ads but still reports onAdLoaded, so the listener can
            // hear loaded while hasAdReady returns false.
            default:
                currentAdType = AppConstants.AdNetwork.AD_DISABLE;
                notifyAdLoaded(placement);
                break;


        }
    }


    /**
     * Close callbacks of the Google, video, Tapsell and Magnet ads come here, so their closes take
     * effect only when onResume finds adShown still true.
     */
    private void onAdFinished(int placement) {
        // Intentionally left empty.
    }



    /**
     * Elapsed time is cut to whole seconds and must be over 30. With lastLoadTime at 10000 ms, a
     * call at 40999 ms gives 30 and returns false, and one at 41000 ms gives 31 and returns true.
     */
    private boolean isLoadCooldownOver() {
        if (lastLoadTime == 0) return true;
        int seconds = (int) ((System.currentTimeMillis() - lastLoadTime) / 1000);
        return seconds > 30;
    }

    /**
     * Static, so whatever calls it sets the moment for every instance; isBackgroundTimeValid
     * measures the return-ad interval from it.
     */
    public static void recordBackgroundTime(){
        lastBackgroundTime=System.currentTimeMillis();
    }

    /**
     * Called only from onResume when nothing is loaded. Unlike loadAd, it does not reset the flags
     * or call onInterstitialLoadRequested; it only starts preloadAd after 3 seconds.
     */
    private void scheduleRetry() {

        if (!isLoadCooldownOver()) return;

        loadRetryTask = new Runnable() {
            @Override
            public void run() {
                preloadAd();
            }
        };
        handler.postDelayed(loadRetryTask, 3000);

    }

    /**
     * Clears both show flags so the next showAd can run, and restamps lastShownTime so the display
     * interval counts from the close, not from the open.
     */
    private void handleAdClosed(int placement) {

        showInProgress = false;
        adShown = false;

        lastShownTime = System.currentTimeMillis();

        if (listener != null) {
            listener.onAdClosed(placement);
        }

        // Reset only after the listener runs, so onAdClosed still sees the type of the ad that
        // closed. A new load must then be requested.
        currentAdType = AppConstants.AdNetwork.AD_Null;



    }

    /**
     * Set by showAd and cleared only by handleAdClosed and loadAd; a show that ends in onAdFailed
     * leaves it set.
     */
    private boolean showInProgress = false;

    void showAd(int newPlacement,String adLogEventName,String adShowEventName) {

        // Reentrancy guard. Further calls are ignored until handleAdClosed or loadAd clears the
        // flag.
        if (showInProgress){
            return;
        }
        showInProgress = true;

        // Stored before anything is shown, so load and close callbacks that fire later report this
        // placement.
        placement  = newPlacement;

        // The show event is logged with the current type before any attempt, so it is counted even
        // when the show fails.
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("Ad Type", currentAdType + "");
        FlurryAgent.logEvent(adLogEventName, eventParams, true);

        Bundle bundle = new Bundle();
        bundle.putString("ad_type", currentAdType + "");
        analytics.logEvent(adShowEventName, bundle);


        Logger.logDebug("AAA", "Interstitial ad type=" + currentAdType);
        Logger.logDebug("AAA", "Interstitial " + adLogEventName + "= " + currentAdType);


        // Each branch that displays an ad returns at once; every other path, AD_AdMob and AD_Null
        // included, falls through to notifyAdFailed at the end.
        switch (currentAdType) {
            case AD_AdMob:
                break;
            case AD_GoogleAdMob:
                if (googleInterstitial != null && googleInterstitial.isLoaded()) {
                    googleInterstitial.show();
                    adShown = true;
                    notifyAdShown(placement);
                    FlurryAgent.logEvent("GoogleInterstitial:Shown", true);
                    return;

                } else
                    FlurryAgent.logEvent("GoogleInterstitial:Closed", true);

                break;
            case AD_AdAppBrain:
                if (appBrainInterstitial.show(activity)) {
                    adShown = true;
                    notifyAdShown(placement);
                    return;
                }
                break;
            case AD_GoogleVideoAdMob:
                if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                    adShown = true;
                    notifyAdShown(placement);
                    FlurryAgent.logEvent("GoogleVideo:Shown", true);
                    return;

                } else
                    FlurryAgent.logEvent("GoogleVideo:Closed", true);

                break;

            case AD_Raykaad:

                // Shown without a readiness check and without setting adShown; the close comes
                // through the Raykaad onClose callback set in preloadAd.
                Raykaad.showPopup(activity);
                notifyAdShown(placement);
                return;

            case AD_TapSellInterstitial:
                if (tapsellInterstitial == null) {
                    Logger.logInfo("AAA", "tapsell null ad");

                } else if (!tapsellInterstitial.isValid()) {
                    Logger.logInfo("AAA", "tapsell ad file removed? " + tapsellInterstitial.isFileRemoved());

                    Logger.logInfo("AAA", "tapsell invalid ad, id=" + tapsellInterstitial.getId());
                } else {
                    TapsellShowOptions showOptions = new TapsellShowOptions();
                    showOptions.setBackDisabled(false);
                    showOptions.setImmersiveMode(true);
                    // The rotation mode value is passed to Tapsell as it is; the same options are
                    // used for the video ad below.
                    showOptions.setRotationMode(3);
                    showOptions.setShowDialog(true);
                    // adShown and onAdShown are set only in onOpened, so after the show call this
                    // branch returns without reporting either success or failure right away.
                    tapsellInterstitial.show(activity, showOptions, new TapsellAdShowListener() {
                        @Override
                        public void onOpened(TapsellAd ad) {
                            Logger.logInfo("AAA", "tapsell ad opened");
                            adShown = true;
                            notifyAdShown(placement);
                        }
                        @Override
                        public void onClosed(TapsellAd ad) {
                            Logger.logInfo("AAA", "tapsell ad closed");
                            onAdFinished(placement);
                        }
                    });
                    return;
                }
                break;

            case AD_TapSellVideo:

                if (tapsellVideo == null) {
                    Logger.logInfo("AAA", "tapsell null ad");

                } else if (!tapsellVideo.isValid()) {
                    Logger.logInfo("AAA", "tapsell ad file removed? " + tapsellVideo.isFileRemoved());

                    Logger.logInfo("AAA", "tapsell invalid ad, id=" + tapsellVideo.getId());
                } else {
                    TapsellShowOptions showOptions = new TapsellShowOptions();
                    showOptions.setBackDisabled(false);
                    showOptions.setImmersiveMode(true);
                    showOptions.setRotationMode(3);
                    showOptions.setShowDialog(true);
                    tapsellVideo.show(activity, showOptions, new TapsellAdShowListener() {

                        @Override
                        public void onOpened(TapsellAd ad) {
                            Logger.logInfo("AAA", "tapsell ad opened");
                            adShown = true;
                            notifyAdShown(placement);
                        }

                        @Override
                        public void onClosed(TapsellAd ad) {
                            Logger.logInfo("AAA", "tapsell ad closed");

                            onAdFinished(placement);
                        }
                    });
                    return;
                }
                break;


            case AD_Magnet:
                if (magnetInterstitial != null && magnetInterstitial.isAdReady()) {
                    magnetInterstitial.show();
                    adShown = true;
                    notifyAdShown(placement);
                    return;

                }

                break;

            default:
                break;
        }

        // onAdFailed fires here and, with a listener set, the type resets to AD_Null, so a new
        // load needs loadAd or onResume.
        notifyAdFailed(placement);
    }



    /**
     * Read only by the next onResume, which clears it and may show a return-to-app ad.
     */
    public void markLaunchedFromHistory() {
        launchedFromHistory = true;
        Logger.logDebug("AAA", "###### LAUNCHED_FROM_HISTORY  ######");
    }

    /**
     * A zero lastShownTime means no ad has been shown since the process started. With an interval
     * of 60 seconds and a show 45 seconds ago, 45 is below 60 and the result is false; at 60
     * seconds it turns true.
     */
    public boolean isTimeValidToDisplay() {

        double elapsed = System.currentTimeMillis() - lastShownTime;
        Logger.logDebug("AAA", "time_is_valid_to_display elapsed time: " + (int) (elapsed / 1000.0));
        return lastShownTime == 0 || (System.currentTimeMillis() - lastShownTime) / 1000.0 >= adManager.getInterstitialIntervalSeconds();

    }
    /**
     * The same check as isTimeValidToDisplay, with the return-ad interval measured from
     * recordBackgroundTime; 0 means it was never recorded.
     */
    public boolean isBackgroundTimeValid(){
        double elapsed = System.currentTimeMillis() - lastBackgroundTime;

        Logger.logDebug("AAA", "last_time_app_goes_to_background elapsed time: " + (int) (elapsed / 1000.0));
        return lastBackgroundTime == 0 || (System.currentTimeMillis() - lastBackgroundTime) / 1000.0 >= adManager.getReturnAdIntervalSeconds();
    }

    /**
     * Only reflects adShown, so an ad that was shown but whose close was never handled still
     * counts as open.
     */
    public boolean isAdClosed(){
        return !adShown;
    }

    public void loadAd() {
        // Within 30 seconds of the last load start the call is ignored entirely, flags and ad type
        // included.
        if (!isLoadCooldownOver()) return;
        Logger.logDebug("AAA", "interstitial_ads loadAd()");
        // Clearing showInProgress lets showAd work again after a show that failed or whose close
        // was never handled.
        showInProgress = false;
        adShown = false;
        currentAdType = AppConstants.AdNetwork.AD_Null;

        adManager.onInterstitialLoadRequested();
        preloadAd();
    }
    /**
     * Only the last two arguments are read: eventName becomes the Flurry preload event name and
     * showEventName the Firebase one.
     */
    void setEventNames(String logName,String logValue,String eventName,String showEventName){
        preloadLogEventName=eventName;
        preloadShowEventName=showEventName;
    }

    public void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(activity);
        }

        // Cancels only the scheduleRetry task; retries posted by the load callbacks keep running
        // while paused.
        handler.removeCallbacks(loadRetryTask);
    }

    public void onDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(activity);
        }

        // Every retry this manager posted, those of the load callbacks included
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Order matters. The return-to-app check runs first and returns once it shows an ad; the retry
     * check then sees the type from before any close, and the close handling comes last.
     */
    public void onResume() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(activity);
        }

        // The flag is cleared before the checks, so a return ad is tried at most once per launch
        // from history.
        if (launchedFromHistory) {
            launchedFromHistory = false;
            Logger.logDebug("AAA", "###### LAUNCHED_FROM_HISTORY onResume ######");

            // All of these must hold: the display interval has passed, an ad is loaded, AdManager
            // does not suppress return ads, no ad is open, and the background interval has passed.
            if (isTimeValidToDisplay() && hasAdReady()) {

                if (adManager != null && !adManager.isReturnAdSuppressed()) {
                    Logger.logDebug("AAA", "###### ad_is_ready  --- interstitial_ads.ad_is_Close()=="
                            + isAdClosed());

                    if (isAdClosed() && isBackgroundTimeValid()) {
                        // Placement 2 marks the return-to-app case for the listener.
                        showAd(2, "Return To App Ads", "return_to_app_ads"); // HISTORY / RESUME
                        return;
                    }
                }
            }
        }

        // Only when nothing is loaded or ads are disabled; scheduleRetry still respects the
        // 30-second cooldown.
        if (currentAdType == AppConstants.AdNetwork.AD_Null || currentAdType == AppConstants.AdNetwork.AD_DISABLE) {
            scheduleRetry();
        }

        // A true adShown here means the activity came back from an ad whose close callback went to
        // onAdFinished, so the close is handled now. The type becomes AD_Null, and the next
        // onResume schedules a retry.
        if (adShown) {
            handleAdClosed(placement);
        }
    }
}
