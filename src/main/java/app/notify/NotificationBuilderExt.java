/*
 * Static one-line wrappers around Notification.Builder and Notification.Action.Builder setters
 * that first appeared in API 24. Each returns the builder the setter returns, so calls can be
 * chained. Callers need to be on API 24 or later before calling any of them.
 */
package app.notify;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class NotificationBuilderExt {
    public static Notification.Action.Builder withAllowGeneratedReplies(Notification.Action.Builder builder, boolean enabled) {
        return builder.setAllowGeneratedReplies(enabled);
    }

    public static Notification.Builder withCustomBigContentView(Notification.Builder builder, RemoteViews content) {
        return builder.setCustomBigContentView(content);
    }

    public static Notification.Builder withCustomContentView(Notification.Builder builder, RemoteViews contentView) {
        return builder.setCustomContentView(contentView);
    }

    public static Notification.Builder withCustomHeadsUpContentView(Notification.Builder builder, RemoteViews views) {
        return builder.setCustomHeadsUpContentView(views);
    }

    public static Notification.Builder withRemoteInputHistory(Notification.Builder builder, CharSequence[] messages) {
        return builder.setRemoteInputHistory(messages);
    }
}
