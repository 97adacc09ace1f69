/*
 * Replacement (stubs/lib) for the Google Play services remote call: runs against a connected
 * client and completes the source.
 */
package calls;

public interface ClientCall {
    void run(Object client, Object source);
}
