// Stand-in for Tapsell's TapsellAdShowListener (the Tapsell SDK is not served here).
package ir.tapsell.sdk;

public interface TapsellAdShowListener {

    void onOpened(TapsellAd ad);

    void onClosed(TapsellAd ad);
}
