// Stand-in for Flurry's FlurryAgentListener (the Flurry SDK is not served here).
package com.flurry.android;

public interface FlurryAgentListener {

    void onSessionStarted();
}
