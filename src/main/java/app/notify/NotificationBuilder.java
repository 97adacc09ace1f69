/*
 * Limits the text that a notification carries.
 */
package app.notify;

public abstract class NotificationBuilder {
    /** Cuts text longer than 5120 characters; null stays null. */
    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }
}
