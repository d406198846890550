// Stand-in for OneSignal 3.x's OSNotificationAction (the OneSignal SDK is not served here): how a
// notification was opened, by a tap (Opened) or one of its buttons (ActionTaken, with its id).
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType {
        Opened,
        ActionTaken
    }

    public ActionType type;
    public String actionID;
}
