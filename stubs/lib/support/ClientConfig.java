/*
 * Replacement (stubs/lib) for the Google Play services client settings: the executor that a
 * client binds and calls back on.
 */
package support;

import java.util.concurrent.Executor;

public final class ClientConfig {
    public final Executor executor;

    public ClientConfig(Executor executor) {
        this.executor = executor;
    }
}
