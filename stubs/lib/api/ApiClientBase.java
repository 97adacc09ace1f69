/*
 * Replacement (stubs/lib) for the Google Play services API: runs calls against its service.
 */
package api;

import calls.ApiCallBuilder;
import tasks.PendingTask;

public abstract class ApiClientBase {
    public abstract PendingTask execute(int method, ApiCallBuilder call);
}
