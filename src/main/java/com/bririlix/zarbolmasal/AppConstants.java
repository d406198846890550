/*
 * Holds constants shared across the app: an enum of ad network choices, an enum of exit modes, the
 * remote settings address and a set of payment key strings. Fields declared in an interface are
 * implicitly public static final, so any implementing class can use them without qualification.
 */
package com.bririlix.zarbolmasal;

public interface AppConstants {
    enum AdNetwork {
        AD_Null,
        //
        AD_DISABLE, //غیر فعال سازی
        AD_ALL,
        //
        AD_TapSell,
        AD_TapSellStdBanner,
        AD_TapSellInterstitial,
        AD_TapSellVideo,
        //
        AD_GoogleAdMob,
        AD_GoogleVideoAdMob,
        //
        AD_AdMob,
        //
        AD_AdAppBrain,

        AD_AdStartApp,

        AD_AdMobileCore,
        //
        AD_DgAd,
        AD_Offline,
        AD_Raykaad,
        // بنر و تبلیغات مگنت
        AD_MagnetNativeBanner,
        // تبلیغات مگنت - حاوی انواع تبلیغات این شبکه
        AD_Magnet,
    }

    ////////////////////////
    enum ExitMode{
        Exit_Prev,
        Exit_Next,
        Exit_Normal,

    }

    /**
     * Built only from string literals joined with +, so it is still a compile-time constant.
     */
    public static final String SETTINGS_URL =
            "http://settings.example/remote/zarbolmasal/setting_" + "hamrahpay" + ".txt";

    // hamrahpay payment keys
    public static final String[] PAY_KEYS = {
            "hp_YOUR_PAY_KEY_1",
            "hp_YOUR_PAY_KEY_2",
            "hp_YOUR_PAY_KEY_3",
            "hp_YOUR_PAY_KEY_4",
            "hp_YOUR_PAY_KEY_5"
    };
}
