// Stand-in for OneSignal 3.x's OSNotification (the OneSignal SDK is not served here).
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
}
