/*
 * Replacement (stubs/lib) for the Google Play services tasks: the side of a task that completes it.
 */
package tasks;

public final class CompletionSource {
    public final PendingTask task = new PendingTask();

    public void setResult(Object result) {
        complete(result, null);
    }

    /** Fails the task unless it is complete already. */
    public boolean trySetError(Exception error) {
        return complete(null, error);
    }

    private boolean complete(Object result, Exception error) {
        synchronized (task) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.result = result;
            task.error = error;
        }
        task.notifyListeners();
        return true;
    }
}
