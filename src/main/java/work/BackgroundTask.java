/*
 * Background work of the app, chosen by mode; mode 3 uploads the queued geofence events.
 */
package work;

import android.content.Context;

import app.driver.DriverUtils;

public final class BackgroundTask implements Runnable {
    public final Context context;
    public final int mode;

    public BackgroundTask(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 3) {
            DriverUtils.flushQueue(context);
        }
    }
}
