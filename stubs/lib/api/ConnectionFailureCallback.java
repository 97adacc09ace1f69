/*
 * Replacement (stubs/lib) for the Google Play services client callbacks: the service could not be
 * connected, or the connection was lost.
 */
package api;

import com.google.android.gms.common.api.Status;

public interface ConnectionFailureCallback {
    void onConnectionFailed(Status status);
}
