// Stand-in for OneSignal 3.x's OSNotificationPayload (the OneSignal SDK is not served here): the
// parts of a push the app reads.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public JSONObject additionalData;
    public String launchURL;
}
