/*
 * Replacement (stubs/lib) for AndroidX's API 28 icon helper.
 */
package icons;

import android.graphics.drawable.Icon;

public abstract class IconApi28 {
    public static int getType(Object icon) {
        return ((Icon) icon).getType();
    }
}
