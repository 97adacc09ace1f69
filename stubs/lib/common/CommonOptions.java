/*
 * Replacement (stubs/lib) for the Google Play services API options: what an API is created with.
 */
package common;

public interface CommonOptions {
}
