package com.bririlix.zarbolmasal.common;

import android.content.Context;
import android.os.Handler;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import com.bririlix.zarbolmasal.util.Logger;

import org.json.JSONObject;

public class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {
    private Context context=null;
    private JSONObject extraData =null;
    private boolean openDefault =true;
    private String packageName="";

    public NotificationOpenHandler(Context context) {
        this.context = context;
    }

    // This fires when a notification is opened by tapping on it.
    @Override
    public void notificationOpened(final OSNotificationOpenResult result) {
        // App keeps one handler for every notification: nothing of the last one stays
        extraData = null;
        openDefault = true;
        packageName = "";
        OSNotificationAction.ActionType actionType = result.action.type;
        if (actionType == OSNotificationAction.ActionType.ActionTaken) {
            if (result.action.actionID.equals("cancel")) {
                return;
            }
        }
        JSONObject data = null;
        try {
            data = result.notification.payload.additionalData;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (data != null) {
            if (data.has("a")) {
                String jsonStr = data.optString("a","");
                try {
                    extraData = new JSONObject(jsonStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (extraData !=null) {
            if (extraData.has("packageName")) {
                packageName=extraData.optString("packageName","");
            }
            if (extraData.has("firstUri")) {
                Logger.logDebug("AAA", "firstUri=");
                openDefault = false;
                String uri = extraData.optString("firstUri","");
                if (AppHelper.openUrl(context, uri, packageName)) {
                    if (extraData.has("doubleOpenDelay")) {
                        if (extraData.optInt("doubleOpenDelay",0)>0) {
                            final Handler handler = new Handler();
                            // Another push may be opened before this runs: keep this push's own data
                            final JSONObject pushData = extraData;
                            final String pushPackage = packageName;
                            handler.postDelayed(new Runnable() {
                                // this push's own, not the handler's, which the next push resets
                                private boolean openDefault = NotificationOpenHandler.this.openDefault;

                                @Override
                                public void run() {
                                    if (pushData.has("uri")) {
                                        Logger.logDebug("AAA", "uri=");
                                        openDefault = false;
                                        String uri = pushData.optString("uri", "");
                                        AppHelper.openUrl(context, uri, pushPackage);
                                    }
                                    if (openDefault) {
                                        Logger.logDebug("AAA", "openDefaultUrl");
                                        AppHelper.openUrl(context, result.notification.payload.launchURL, pushPackage);
                                    }
                                }
                            }, (long) extraData.optInt("doubleOpenDelay",0)*1000);
                        }
                    }
                }
                return;
            } else if (extraData.has("uri")) {
                Logger.logDebug("AAA", "uri=");
                openDefault = false;
                String uri = extraData.optString("uri","");
                AppHelper.openUrl(context, uri, packageName);
            }
        }
        if (openDefault) {
            Logger.logDebug("AAA", "openDefaultUrl");
            AppHelper.openUrl(context, result.notification.payload.launchURL, packageName);
        }
    }
}
