// Stand-in for Tapsell's TapsellConfiguration (the Tapsell SDK is not served here).
package ir.tapsell.sdk;

import android.content.Context;

public class TapsellConfiguration {

    private boolean debugMode;

    public TapsellConfiguration(Context context) {
    }

    /**
     * Only stored in this stub, so no debug logging follows, unlike Tapsell.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
