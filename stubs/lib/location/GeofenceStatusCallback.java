/*
 * Replacement (stubs/lib) for the Google Play services geofencing callback: completes the source
 * from the status code that the service sends (0 success, else a StatusException).
 */
package location;

import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import errors.StatusException;
import tasks.CompletionSource;

public class GeofenceStatusCallback extends Binder {
    public final CompletionSource source;

    public GeofenceStatusCallback(CompletionSource source) {
        this.source = source;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        int statusCode = data.readInt();
        if (statusCode == 0) {
            source.setResult(null);
        } else {
            source.trySetError(new StatusException(new Status(statusCode)));
        }
        return true;
    }
}
