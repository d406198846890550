// Stand-in for Google Mobile Ads' RewardItem (play-services-ads is not served here): the reward a
// rewarded video hands to onRewarded. The stand-in never rewards, so it has no members.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
