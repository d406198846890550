// Stand-in for the Tapsell SDK's Tapsell class (the Tapsell SDK is not served here): the ad
// service cannot be reached, so each request reports no ad to its listener, later on the main
// looper.
package ir.tapsell.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Tapsell {

    /**
     * Test hook: when a test sets it, the next requestAd fills instead (onAdAvailable with a valid
     * TapsellAd). Each request clears it.
     */
    public static boolean fillNextLoad = false;

    private static int adCount = 0;

    /**
     * initialize does nothing with the configuration or app key in this stub, unlike Tapsell,
     * which sets the SDK up with them.
     */
    public static void initialize(Context context, TapsellConfiguration configuration, String appKey) {
    }

    public static void setMaxAllowedBandwidthUsagePercentage(Context context, int maxPercentage) {
    }

    public static void requestAd(Context context, String zoneId, TapsellAdRequestOptions options, final TapsellAdRequestListener listener) {
        final TapsellAd ad = fillNextLoad ? new TapsellAd(zoneId + "_" + (++adCount)) : null;
        fillNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (ad != null)
                    listener.onAdAvailable(ad);
                else
                    listener.onNoAdAvailable();
            }
        });
    }
}
