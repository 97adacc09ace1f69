/*
 * Replacement (stubs/lib) for the Google Play services API options: none.
 */
package api;

import common.CommonOptions;

public final class NoApiOptions implements CommonOptions {
    public static final NoApiOptions instance = new NoApiOptions();
}
