/*
 * Marks the stops as unregistered in the driver preferences, registers them again, then starts
 * BackgroundTask mode 3 on a new thread.
 */
package com.evdavan.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import work.BackgroundTask;

import app.driver.DriverUtils;

// Re-register geofences after the device boots.
public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        DriverUtils.getPrefs(context).edit().putBoolean("registered", false).apply();
        DriverUtils.registerStops(context);
        Context appCtx = context.getApplicationContext();
        // The application context is passed because the thread can keep running after onReceive
        // returns.
        new Thread(new BackgroundTask(appCtx, 3)).start();
    }
}
