/*
 * Replacement (stubs/lib) for the Google Play services feature: a name and the version offered.
 */
package common;

public final class ApiFeature {
    public final String name;
    public final long version;

    public ApiFeature(String name, long version) {
        this.name = name;
        this.version = version;
    }

    public long getVersion() {
        return version;
    }
}
