/*
 * Uploads the event queue for GeoReceiver, then finishes the broadcast it kept alive.
 */
package app.driver;

import android.content.BroadcastReceiver;
import android.content.Context;

public final class EventFlushTask implements Runnable {
    public final Context context;
    public final BroadcastReceiver.PendingResult pending;

    public EventFlushTask(Context context, BroadcastReceiver.PendingResult pending) {
        this.context = context;
        this.pending = pending;
    }

    @Override
    public void run() {
        try {
            DriverUtils.flushQueue(context);
        } finally {
            pending.finish();
        }
    }
}
