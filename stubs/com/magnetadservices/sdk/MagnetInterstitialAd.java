// Stand-in for the Magnet ad SDK's MagnetInterstitialAd (the Magnet SDK is not served here): the
// ad service cannot be reached, so each load reports a failure to the listener, later on the main
// looper, and nothing is ever shown.
package com.magnetadservices.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MagnetInterstitialAd {

    /**
     * Test hook: when a test sets it, the next load fills instead (onReceive, isAdReady true).
     * Each load clears it.
     */
    public static boolean fillNextLoad = false;

    private MagnetAdLoadListener listener;
    private boolean ready = false;

    private MagnetInterstitialAd() {
    }

    public static MagnetInterstitialAd create(Context context) {
        return new MagnetInterstitialAd();
    }

    public void setAdLoadListener(MagnetAdLoadListener listener) {
        this.listener = listener;
    }

    public void load(String adUnitId) {
        final boolean fill = fillNextLoad;
        fillNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = fill;
                if (listener == null)
                    return;
                if (fill)
                    listener.onReceive();
                else
                    listener.onFail(204, "no fill");
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    // A filled ad is used up by show; nothing is displayed.
    public void show() {
        ready = false;
    }
}
