/*
 * Holds one context; registration passes it as the receiver of the add task's completion entry.
 */
package app.driver;

import android.content.Context;

public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
