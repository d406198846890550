// Stand-in for the Magnet ad SDK's MagnetNativeAdvanced (the Magnet SDK is not served here): the
// ad service cannot be reached, so each load reports a failure to the listener set by then, later
// on the main looper, and nothing is added to the container.
package com.magnetadservices.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class MagnetNativeAdvanced {

    /**
     * Test hook: when a test sets it, the next load fills instead: the view given to
     * buildNativeAdView is added to the container and onReceive is called. Each load clears it.
     */
    public static boolean fillNextLoad = false;

    private MagnetAdLoadListener listener;
    private ViewGroup adView;
    private MagnetNativeViewBinder binder;

    private MagnetNativeAdvanced() {
    }

    public static MagnetNativeAdvanced create(Context context) {
        return new MagnetNativeAdvanced();
    }

    public void buildNativeAdView(ViewGroup adView, MagnetNativeViewBinder binder) {
        this.adView = adView;
        this.binder = binder;
    }

    public void setAdLoadListener(MagnetAdLoadListener listener) {
        this.listener = listener;
    }

    // The answer is posted, so a listener set right after load still receives it.
    public void load(String adUnitId, final ViewGroup container) {
        final boolean fill = fillNextLoad;
        fillNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill && adView != null && container != null) {
                    if (adView.getParent() == null)
                        container.addView(adView);
                    if (listener != null)
                        listener.onReceive();
                } else if (listener != null) {
                    listener.onFail(204, "no fill");
                }
            }
        });
    }
}
