// Stand-in for the Magnet ad SDK's MagnetAdLoadListener (the Magnet SDK is not served here).
package com.magnetadservices.sdk;

public interface MagnetAdLoadListener {

    void onPreload(int code, String description);

    void onReceive();

    void onFail(int code, String description);

    void onClose();
}
