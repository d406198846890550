// Stand-in for the Raykaad ad SDK's AdListener (the Raykaad SDK is not served here).
package com.raykaad;

public interface AdListener {

    void onRequest();

    void onReady();

    void onFail();

    void onShow();

    void onClick();

    void onClose();
}
