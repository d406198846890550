// Stand-in for Tapsell's TapsellNativeBannerAdLoader (the Tapsell SDK is not served here): the ad
// service cannot be reached, so each load reports no ad to its listener, later on the main
// looper, and nothing is added to any view.
package ir.tapsell.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapsellNativeBannerAdLoader {

    /**
     * Test hook: when a test sets it, the next loadAd fills instead (onRequestFilled with an ad
     * built from the content template). Each load clears it.
     */
    public static boolean fillNextLoad = false;

    private TapsellNativeBannerAdLoader() {
    }

    public static class Builder {
        private int contentViewTemplate;
        private int appInstallationViewTemplate;

        public Builder setContentViewTemplate(int layoutId) {
            this.contentViewTemplate = layoutId;
            return this;
        }

        /**
         * Kept but never used in this stub: a filled ad always uses the content template, unlike
         * Tapsell, which uses this one for app-install ads.
         */
        public Builder setAppInstallationViewTemplate(int layoutId) {
            this.appInstallationViewTemplate = layoutId;
            return this;
        }

        public void loadAd(Context context, String zoneId, final TapsellNativeBannerAdLoadListener listener) {
            final TapsellNativeBannerAd ad = fillNextLoad ? new TapsellNativeBannerAd(context, contentViewTemplate) : null;
            fillNextLoad = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null)
                        return;
                    if (ad != null)
                        listener.onRequestFilled(ad);
                    else
                        listener.onNoAdAvailable();
                }
            });
        }
    }
}
