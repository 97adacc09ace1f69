/*
 * Replacement (stubs/lib) for the Google Play services tasks: told when a task has completed.
 */
package tasks;

public interface CompletionListener {
    void onComplete(PendingTask task);
}
