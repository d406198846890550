// Stand-in for Tapsell's TapsellAd (the Tapsell SDK is not served here): an ad that exists only
// when a test made a request fill. Showing it only reports that it opened; it is then used up.
package ir.tapsell.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapsellAd {

    private final String id;
    private boolean valid = true;

    TapsellAd(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isFileRemoved() {
        return false;
    }

    /**
     * onClosed never comes in this stub, unlike Tapsell, which sends it when the user closes the
     * ad.
     */
    public void show(Context context, TapsellShowOptions showOptions, final TapsellAdShowListener listener) {
        if (!valid)
            return;
        valid = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onOpened(TapsellAd.this);
            }
        });
    }
}
