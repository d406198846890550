// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served here): the class
// whose callbacks InterstitialAd reports to; each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }
}
