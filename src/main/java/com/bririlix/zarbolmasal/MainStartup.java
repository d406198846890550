/*
 * Starts MainService from a broadcast through the application context. From API 26 (O) this has to
 * be a foreground start, because apps in the background may not start plain services.
 */
package com.bririlix.zarbolmasal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bririlix.zarbolmasal.util.Logger;

/**
 * Starts MainService again after boot and after MainService.onTaskRemoved.
 */
public class MainStartup extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("AAA", "MainStartup " + intent.getAction());
        Intent serviceIntent = new Intent(context.getApplicationContext(), MainService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getApplicationContext().startForegroundService(serviceIntent);
        } else {
            context.getApplicationContext().startService(serviceIntent);
        }
    }
}
