/*
 * Replacement (stubs/lib) for the Google Play services API exception: a call that ended with a
 * failing Status.
 */
package errors;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
    public final Status status;

    public StatusException(Status status) {
        super(status.toString());
        this.status = status;
    }
}
