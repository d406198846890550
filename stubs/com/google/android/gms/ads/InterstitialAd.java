// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads is not served here): the ad
// service cannot be reached, so each load reports no fill to the AdListener, later on the main
// looper, and nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    /**
     * Test hook: when a test sets it, the next loadAd fills instead (onAdLoaded, isLoaded true).
     * Each load clears it.
     */
    public static boolean fillNextLoad = false;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad unit id is checked: Google Mobile Ads throws IllegalStateException when loadAd runs
     * before setAdUnitId, while this stub loads anyway.
     */
    public void loadAd(AdRequest adRequest) {
        final boolean fill = fillNextLoad;
        fillNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (adListener == null)
                    return;
                if (fill)
                    adListener.onAdLoaded();
                else
                    adListener.onAdFailedToLoad(3); // 3: no fill
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    // A filled ad is used up by show; it only reports that it opened.
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdOpened();
            }
        });
    }
}
