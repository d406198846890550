// Stand-in for the PushPole push SDK (not served here): no push arrives; initialisation, the
// subscribed topics and the notification switch are kept so a run or test can read them back.
package com.pushpole.sdk;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class PushPole {

    /** The topics subscribed and not unsubscribed since. */
    public static final Set<String> subscribedTopics = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** True once setNotificationOff was called. */
    public static volatile boolean notificationOff = false;

    private static volatile boolean initialized = false;
    private static String id;

    public static void initialize(Context context, boolean showDialog) {
        initialized = true;
    }

    public static boolean isPushPoleInitialized(Context context) {
        return initialized;
    }

    /** This install's id, made once per process. */
    public static synchronized String getId(Context context) {
        if (id == null)
            id = "pid_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        return id;
    }

    public static void subscribe(Context context, String topic) {
        subscribedTopics.add(topic);
    }

    public static void unsubscribe(Context context, String topic) {
        subscribedTopics.remove(topic);
    }

    public static void setNotificationOff(Context context) {
        notificationOff = true;
    }
}
