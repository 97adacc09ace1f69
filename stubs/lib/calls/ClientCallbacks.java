/*
 * Replacement (stubs/lib) for the Google Play services client callbacks, both kinds in one.
 */
package calls;

import api.ConnectedCallback;
import api.ConnectionFailureCallback;

public interface ClientCallbacks extends ConnectedCallback, ConnectionFailureCallback {
}
