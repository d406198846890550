// Stand-in for Google Mobile Ads' MobileAds (play-services-ads is not served here): starting the
// SDK does nothing, and each rewarded video ad it hands out answers no fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new object comes back on each call, where the SDK hands out one shared instance.
        return new RewardedVideoAd();
    }
}
