/*
 * Replacement (stubs/lib) for the Google Play services location entry point, read before a client
 * is made so that the location classes are loaded.
 */
package geofence;

public final class LocationServicesHolder {
    public static int initMarker;
}
