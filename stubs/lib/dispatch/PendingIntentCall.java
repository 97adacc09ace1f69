/*
 * Replacement (stubs/lib) for the Google Play services call that removes the geofences of a
 * PendingIntent (kind 4).
 */
package dispatch;

import android.app.PendingIntent;
import android.os.Parcel;

import calls.ClientCall;
import location.GeofenceStatusCallback;
import location.LocationServiceClient;
import location.ParcelWriter;
import tasks.CompletionSource;

public final class PendingIntentCall implements ClientCall {
    /** Transaction that removes the geofences of the PendingIntent. */
    public static final int REMOVE_BY_INTENT = 60;

    public final int kind;
    public final PendingIntent pendingIntent;

    public PendingIntentCall(int kind, PendingIntent pendingIntent) {
        this.kind = kind;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void run(Object client, Object source) {
        LocationServiceClient serviceClient = (LocationServiceClient) client;
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(LocationServiceClient.DESCRIPTOR);
        ParcelWriter.write(parcel, pendingIntent);
        parcel.writeStrongBinder(new GeofenceStatusCallback((CompletionSource) source));
        serviceClient.getService().transact(parcel, REMOVE_BY_INTENT);
    }
}
