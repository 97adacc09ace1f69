/*
 * Replacement (stubs/lib) for the Google Play services geofence builder.
 */
package geofence;

import location.StoredGeofence;

/**
 * Collects geofence fields into a StoredGeofence. Its build() checks nothing, while Play services
 * rejects an unset request id or region.
 */
public final class GeofenceBuilder {
    public String requestId;
    public int transitionTypes;
    public long expirationTime;
    public int regionType;
    public int responsiveness;
    public double latitude;
    public double longitude;
    public float radius;

    /** A circle: region type 1. */
    public GeofenceBuilder setRegion(double latitude, double longitude, float radius) {
        this.regionType = 1;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        return this;
    }

    public StoredGeofence build() {
        return new StoredGeofence(requestId, transitionTypes, regionType, latitude, longitude, radius,
                expirationTime, responsiveness);
    }
}
