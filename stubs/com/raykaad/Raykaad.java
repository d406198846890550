// Stand-in for the Raykaad ad SDK's Raykaad class (the Raykaad SDK is not served here): the ad
// service cannot be reached, so each cached popup reports a failure to the popup listener set by
// then, later on the main looper, and nothing is ever shown.
package com.raykaad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Raykaad {

    /**
     * Test hook: when a test sets it, the next cachePopup fills instead (onReady); the following
     * showPopup then reports onShow (nothing is displayed). Each cachePopup clears it.
     */
    public static boolean fillNextLoad = false;

    private static AdListener popupListener;
    private static boolean popupReady = false;

    // The answer is posted, so a listener set right after cachePopup still receives it.
    public static void cachePopup(Context context, String name) {
        final boolean fill = fillNextLoad;
        fillNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                popupReady = fill;
                if (popupListener == null)
                    return;
                if (fill)
                    popupListener.onReady();
                else
                    popupListener.onFail();
            }
        });
    }

    public static void popupSetListener(Context context, AdListener listener) {
        popupListener = listener;
    }

    public static void showPopup(Context context) {
        if (!popupReady)
            return;
        popupReady = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (popupListener != null)
                    popupListener.onShow();
            }
        });
    }
}
