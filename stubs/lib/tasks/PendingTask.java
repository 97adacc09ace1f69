/*
 * Replacement (stubs/lib) for the Google Play services tasks: the result or error of a call, and
 * the listeners that each run once when it is complete.
 */
package tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PendingTask {
    public final List<ListenerEntry> listeners = Collections.synchronizedList(new ArrayList<>());
    public boolean complete;
    public Object result;
    public Exception error;

    public synchronized boolean isSuccessful() {
        return complete && error == null;
    }

    /** Completes the task with the result or error unless it is complete already. */
    public boolean finish(Object result, Exception error) {
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            this.result = result;
            this.error = error;
        }
        notifyListeners();
        return true;
    }

    /** Hands the task to each waiting entry once it is complete; an entry runs only once. */
    public void notifyListeners() {
        List<ListenerEntry> due;
        synchronized (this) {
            if (!complete) {
                return;
            }
            synchronized (listeners) {
                due = new ArrayList<>(listeners);
                listeners.clear();
            }
        }
        for (ListenerEntry entry : due) {
            entry.dispatch(this);
        }
    }
}
