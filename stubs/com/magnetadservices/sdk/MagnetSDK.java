// Stand-in for the Magnet ad SDK's MagnetSDK (the Magnet SDK is not served here): starting it does
// nothing.
package com.magnetadservices.sdk;

import android.content.Context;

public class MagnetSDK {

    public static void initialize(Context context) {
    }
}
