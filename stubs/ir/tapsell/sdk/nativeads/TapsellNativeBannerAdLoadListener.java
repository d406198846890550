// Stand-in for Tapsell's TapsellNativeBannerAdLoadListener (the Tapsell SDK is not served here).
package ir.tapsell.sdk.nativeads;

public interface TapsellNativeBannerAdLoadListener {

    void onNoNetwork();

    void onNoAdAvailable();

    void onError(String error);

    void onRequestFilled(TapsellNativeBannerAd ad);
}
