/*
 * Holds one context; registration passes it as the receiver of the add task's completion entry.
 * Once the add succeeded, the stops count as registered.
 */
package app.driver;

import android.content.Context;

import tasks.CompletionListener;
import tasks.PendingTask;

public final class ContextHolder implements CompletionListener {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(PendingTask task) {
        if (task.isSuccessful()) {
            DriverUtils.getPrefs(context).edit().putBoolean("registered", true).apply();
        }
    }
}
