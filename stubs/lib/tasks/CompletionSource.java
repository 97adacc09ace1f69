/*
 * Replacement (stubs/lib) for the Google Play services tasks: the side of a task that completes it.
 */
package tasks;

public final class CompletionSource {
    public final PendingTask task = new PendingTask();

    public void setResult(Object result) {
        task.finish(result, null);
    }

    /** Fails the task unless it is complete already. */
    public boolean trySetError(Exception error) {
        return task.finish(null, error);
    }
}
