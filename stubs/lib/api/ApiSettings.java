/*
 * Replacement (stubs/lib) for the Google Play services API settings: the executor of its callbacks.
 */
package api;

import java.util.concurrent.Executor;

import tasks.MainExecutors;

public final class ApiSettings {
    public static final ApiSettings defaults = new ApiSettings(MainExecutors.mainThread);

    public final Executor executor;

    public ApiSettings(Executor executor) {
        this.executor = executor;
    }
}
