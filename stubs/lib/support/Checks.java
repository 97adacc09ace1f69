/*
 * Replacement (stubs/lib) for the Google Play services argument checks.
 */
package support;

public abstract class Checks {
    public static <T> T requireNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static void require(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
