/*
 * Replacement (stubs/lib) for the Google Play services tasks: the shared executors.
 */
package tasks;

public abstract class MainExecutors {
    public static final MainThreadExecutor mainThread = new MainThreadExecutor();
}
