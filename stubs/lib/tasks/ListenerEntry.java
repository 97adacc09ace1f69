/*
 * Replacement (stubs/lib) for the Google Play services tasks: a listener and the executor it runs on.
 */
package tasks;

import java.util.concurrent.Executor;

public final class ListenerEntry {
    public final Executor executor;
    public final CompletionListener listener;

    public ListenerEntry(Executor executor, CompletionListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    void dispatch(PendingTask task) {
        executor.execute(() -> listener.onComplete(task));
    }
}
