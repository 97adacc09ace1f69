/*
 * Builds a notification action with one fixed drawable icon, a title passed through
 * NotificationBuilder.limitLength, the given PendingIntent and a new empty extras Bundle. The
 * enabled and ready flags are always true. iconResource is filled only when the icon's type
 * resolves to 2.
 */
package app.notify;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import com.evdavan.driver.R;

import icons.IconApi28;

import java.lang.reflect.InvocationTargetException;

public final class NotificationAction {
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle extras;
    public boolean ready;
    public IconCompat icon;
    public int iconResource;
    public final boolean enabled;

    public NotificationAction(String title, PendingIntent intent) {
        IconCompat compat = IconCompat.createWithResource(R.drawable.common_full_open_on_phone);
        this.icon = compat;
        int type = compat.mType;
        // A first type of -1 means the type has to be asked from the other value. API 28 and later
        // use IconApi28, and older versions use reflection. A reflection failure is logged and
        // leaves -1, so no resource id is stored.
        if (type == -1) {
            Object source = compat.mObj1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                type = IconApi28.getType(source);
            } else {
                // Below API 28 the icon type is only reachable by reflection.
                try {
                    type = (Integer) source.getClass().getMethod("getType").invoke(source);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    Log.e("IconCompat", "Unable to get icon type " + source, e);
                    type = -1;
                }
            }
        }
        if (type == Icon.TYPE_RESOURCE) {
            // For any other type, iconResource keeps its default of 0.
            this.iconResource = compat.getResId();
        }

        this.title = NotificationBuilder.limitLength(title);
        this.actionIntent = intent;
        this.extras = new Bundle();
        this.enabled = true;
        this.ready = true;
    }
}
