/*
 * Gives two device identifiers: the system's ANDROID_ID, and a UUID the app makes itself and keeps
 * in the UserInfo preferences.
 */
package com.bririlix.zarbolmasal.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Two ids of this device, used to find its purchases on the pay server.
 */
public class DeviceIds {

    // The system's ANDROID_ID, "" when the system has none
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // A random UUID made on the first call and kept in the preferences
    public static String getDeviceId2(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String id = prefs.getString("DeviceId2", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // The UUID lasts until the app's data is cleared. apply writes in the background, but
            // the new id is returned at once.
            prefs.edit().putString("DeviceId2", id).apply();
        }
        return id;
    }
}
