/*
 * Handles a notify dialog's click on the IntentService worker thread, one intent at a time. The
 * click either hands a downloaded APK to AppHelper.installApk or opens a URL through
 * AppHelper.openUrl.
 */
package com.bririlix.zarbolmasal.common;

import android.app.IntentService;
import android.content.Intent;

import com.bririlix.zarbolmasal.util.Logger;

import org.json.JSONObject;

/**
 * Click of a notify dialog (DialogNotifyActivity, MyDialogNotifyActivity): installs the downloaded
 * APK of an install dialog, otherwise opens the dialog's "uri" or the default URL (StartPage when
 * empty).
 */
public class MyHandleIntent extends IntentService {

    public MyHandleIntent() {
        super("MyHandleIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        JSONObject result = new JSONObject();
        // If receivedResult is missing or is not JSON, result stays an empty object, so the URL
        // falls back to defaultUrl and packageName to an empty string.
        try {
            result = new JSONObject(intent.getStringExtra("receivedResult"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String installFile = intent.getStringExtra("installUrlFile");
        // Installing wins only when the flag is set and the path is longer than 3 characters;
        // otherwise the click opens a URL.
        if (intent.getBooleanExtra("dialogInstall", false) && installFile != null && installFile.length() > 3) {
            Logger.logDebug("AAA", "install " + installFile);
            AppHelper.installApk(this, installFile);
            return;
        }

        String url = result.optString("uri", intent.getStringExtra("defaultUrl"));
        AppHelper.openUrl(this, url, result.optString("packageName", ""));
    }
}
