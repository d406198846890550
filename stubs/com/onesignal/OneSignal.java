// Stand-in for OneSignal 3.x (the OneSignal SDK is not served here): no push arrives; the handlers
// registered through the builder and the tags sent are kept so a run or test can read them back
// (and call a handler with a notification of its own).
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    /** The handlers registered by the last Builder.init, null before. */
    public static volatile NotificationOpenedHandler notificationOpenedHandler;
    public static volatile NotificationReceivedHandler notificationReceivedHandler;

    // Every tag sent so far, a later value replacing an earlier one of the same key.
    private static final JSONObject tags = new JSONObject();

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTags(JSONObject keyValues) {
        synchronized (tags) {
            Iterator<String> keys = keyValues.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    tags.put(key, keyValues.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** A copy of every tag sent so far. */
    public static JSONObject getSentTags() {
        synchronized (tags) {
            try {
                return new JSONObject(tags.toString());
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    public static class Builder {
        private NotificationOpenedHandler openedHandler;
        private NotificationReceivedHandler receivedHandler;
        private boolean disableGmsMissingPrompt;
        private boolean filterOtherGCMReceivers;
        private OSInFocusDisplayOption inFocusDisplayOption;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            this.receivedHandler = handler;
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            this.disableGmsMissingPrompt = disable;
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean filter) {
            this.filterOtherGCMReceivers = filter;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.inFocusDisplayOption = displayOption;
            return this;
        }

        /**
         * Only the two handlers take effect, and a later init replaces them; the GMS prompt, GCM
         * filtering and in-focus display settings are kept but unused, whereas OneSignal's init
         * applies them and registers the device for push.
         */
        public void init() {
            notificationOpenedHandler = openedHandler;
            notificationReceivedHandler = receivedHandler;
        }
    }
}
