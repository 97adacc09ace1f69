/*
 * Replacement (stubs/lib) for the Google Play services client: a connection to a service.
 */
package api;

public interface ApiClient {
    void connect();
}
