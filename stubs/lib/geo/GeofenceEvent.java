/*
 * Replacement (stubs/lib) for the Google Play services geofencing event of a broadcast.
 */
package geo;

import android.location.Location;

import java.util.List;

public final class GeofenceEvent {
    public final int errorCode;
    public final int transition;
    public final List geofences;
    public final Location location;

    public GeofenceEvent(int errorCode, int transition, List geofences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
    }
}
