// Stand-in for Tapsell's TapsellAdRequestListener (the Tapsell SDK is not served here).
package ir.tapsell.sdk;

public interface TapsellAdRequestListener {

    void onError(String error);

    void onAdAvailable(TapsellAd ad);

    void onNoAdAvailable();

    void onNoNetwork();

    void onExpiring(TapsellAd ad);
}
