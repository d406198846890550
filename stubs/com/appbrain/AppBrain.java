// Stand-in for the AppBrain SDK's AppBrain class (the AppBrain SDK is not served here): starting
// it does nothing.
package com.appbrain;

import android.content.Context;

public class AppBrain {

    public static void init(Context context) {
    }
}
