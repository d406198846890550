// Stand-in for Flurry's FlurryAgent (the Flurry SDK is not served here): nothing is sent; the API
// key, the logged events and the session state are kept in memory so a run or test can read back
// what the app gave it.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** The key given to Builder.build, null before. */
    public static volatile String apiKey;
    /** Names of the logged events; loggedParams holds each one's parameters at the same index. */
    public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Map<String, String>> loggedParams = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Sessions started and not yet ended (onStartSession minus onEndSession). */
    public static volatile int openSessions = 0;

    private static FlurryAgentListener listener;

    private FlurryAgent() {
    }

    /**
     * The timed flag is ignored; in Flurry a timed event stays open until endTimedEvent is called.
     */
    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        synchronized (loggedEvents) {
            loggedEvents.add(eventId);
            loggedParams.add(parameters == null ? null : new HashMap<String, String>(parameters));
        }
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static synchronized void onStartSession(Context context) {
        openSessions++;
        if (openSessions == 1 && listener != null)
            listener.onSessionStarted();
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0)
            openSessions--;
    }

    public static class Builder {
        private boolean logEnabled;
        private boolean captureUncaughtExceptions;
        private long continueSessionMillis;
        private int logLevel;
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            this.captureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        public Builder withContinueSessionMillis(long continueSessionMillis) {
            this.continueSessionMillis = continueSessionMillis;
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only the key and the listener take effect; the log, crash-capture, session-timeout and
         * log-level settings are kept but never used, while Flurry applies them when it starts.
         */
        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                FlurryAgent.apiKey = apiKey;
                FlurryAgent.listener = listener;
            }
        }
    }
}
