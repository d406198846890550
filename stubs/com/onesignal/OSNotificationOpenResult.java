// Stand-in for OneSignal 3.x's OSNotificationOpenResult (the OneSignal SDK is not served here).
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
    public OSNotificationAction action;
}
