/*
 * Replacement (stubs/lib) for the Google Play services callback of the newer geofence add call.
 */
package location;

import tasks.CompletionSource;

public final class GeofenceCallback extends GeofenceStatusCallback {
    public GeofenceCallback(CompletionSource source) {
        super(source);
    }
}
