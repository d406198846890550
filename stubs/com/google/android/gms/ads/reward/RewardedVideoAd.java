// Stand-in for Google Mobile Ads' RewardedVideoAd (play-services-ads is not served here): the ad
// service cannot be reached, so each load reports no fill to the listener, later on the main
// looper, and nothing is ever shown.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    /**
     * Test hook: when a test sets it, the next loadAd fills instead (onRewardedVideoAdLoaded,
     * isLoaded true). Each load clears it.
     */
    public static boolean fillNextLoad = false;

    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * The ad unit id and the request are ignored; only fillNextLoad decides the outcome, where the
     * SDK fetches an ad for that unit.
     */
    public void loadAd(String adUnitId, AdRequest adRequest) {
        final boolean fill = fillNextLoad;
        fillNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (listener == null)
                    return;
                if (fill)
                    listener.onRewardedVideoAdLoaded();
                else
                    listener.onRewardedVideoAdFailedToLoad(3); // 3: no fill
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    // A filled ad is used up by show; it only reports that it opened and started.
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        // No onRewarded, onRewardedVideoCompleted or onRewardedVideoAdClosed follows, so a shown
        // stub ad never grants a reward; the SDK calls these as the video plays out and is
        // dismissed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                }
            }
        });
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
