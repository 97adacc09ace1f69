/*
 * Replacement (stubs/lib) for the Google Play services client callbacks: the service is connected.
 */
package api;

public interface ConnectedCallback {
    void onConnected();
}
