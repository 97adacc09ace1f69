/*
 * Replacement (stubs/lib) for the Google Play services availability checker: the shared instance.
 */
package common;

public final class AvailabilityChecker {
    public static final AvailabilityChecker INSTANCE = new AvailabilityChecker();
}
