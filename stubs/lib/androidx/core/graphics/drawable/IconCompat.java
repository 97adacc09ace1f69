/*
 * Replacement (stubs/lib) for AndroidX's IconCompat, under the shrunk names that the app calls:
 * a is the type (2 for a resource, -1 when b holds a platform Icon), b() the resource id.
 */
package androidx.core.graphics.drawable;

public class IconCompat {
    public int a;
    public Object b;

    /** A resource icon. */
    public static IconCompat a(int resId) {
        IconCompat icon = new IconCompat();
        icon.a = 2;
        icon.b = resId;
        return icon;
    }

    public int b() {
        return (Integer) b;
    }
}
