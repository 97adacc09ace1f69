/*
 * Replacement (stubs/lib) for the Google Play services proxy of the location service: sends
 * parcels to the bound binder.
 */
package location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class LocationServiceProxy {
    public final IBinder binder;

    public LocationServiceProxy(IBinder binder) {
        this.binder = binder;
    }

    /** Sends the parcel and gives the service's reply. */
    public Parcel transact(Parcel data, int code) {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException e) {
            reply.recycle();
            throw new IllegalStateException("Location service call " + code + " failed", e);
        } finally {
            data.recycle();
        }
    }
}
