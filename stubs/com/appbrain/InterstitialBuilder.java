// Stand-in for the AppBrain SDK's InterstitialBuilder (the AppBrain SDK is not served here): the
// ad service cannot be reached, so a preload gets nothing and show returns false; nothing shows.
package com.appbrain;

import android.content.Context;

public class InterstitialBuilder {

    /**
     * Test hook: when a test sets it, the next preload fills instead and the following show
     * returns true (nothing is displayed). Each preload clears it.
     */
    public static boolean fillNextLoad = false;

    private AdId adId;
    private boolean loaded = false;

    private InterstitialBuilder() {
    }

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setAdId(AdId adId) {
        this.adId = adId;
        return this;
    }

    /**
     * The context is ignored and no request is made: the answer is fixed here and now, where the
     * AppBrain SDK fetches an ad over the network.
     */
    public InterstitialBuilder preload(Context context) {
        loaded = fillNextLoad;
        fillNextLoad = false;
        return this;
    }

    public boolean show(Context context) {
        boolean shown = loaded;
        loaded = false;
        return shown;
    }
}
