/*
 * Replacement (stubs/lib) for the Google Play services call builder.
 */
package calls;

import support.Checks;

public final class ApiCallBuilder {
    public boolean autoResolve;
    public ClientCall remoteCall;
    public int methodKey;

    public ApiCallBuilder build() {
        Checks.requireNotNull(remoteCall, "execute parameter required");
        return this;
    }
}
