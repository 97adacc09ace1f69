/*
 * Replacement (stubs/lib) for AndroidX's IconCompat: mType is the type (2 for a resource, -1 when
 * mObj1 holds a platform Icon), getResId() the resource id.
 */
package androidx.core.graphics.drawable;

public class IconCompat {
    public int mType;
    public Object mObj1;

    /** A resource icon. */
    public static IconCompat createWithResource(int resId) {
        IconCompat icon = new IconCompat();
        icon.mType = 2;
        icon.mObj1 = resId;
        return icon;
    }

    public int getResId() {
        return (Integer) mObj1;
    }
}
