// Stand-in for Firebase Analytics (not served here): logged events are kept in memory, in the
// order they came, so a run or test can read back what the app logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    /** Names of the logged events; loggedParams holds each one's parameters at the same index. */
    public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Bundle> loggedParams = Collections.synchronizedList(new ArrayList<Bundle>());

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Every name is stored as given, while Firebase Analytics itself drops event names longer than
     * 40 characters or ones that use its reserved prefixes.
     */
    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            loggedEvents.add(name);
            loggedParams.add(params == null ? null : new Bundle(params));
        }
    }
}
