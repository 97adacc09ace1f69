/*
 * Stand-in (stubs/host) for the location service of Google Play services, which can't be had
 * here. Robolectric hands it to the client's bind intent. It answers the features query, keeps
 * the geofences that the add calls (97, 57) send per PendingIntent, removes them by PendingIntent,
 * answers each call through its callback binder, and reports enter and exit transitions for a
 * location by sending the stored PendingIntent with the extras that GeoReceiver reads.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dispatch.PendingIntentCall;
import geofence.GeofenceRequest;
import location.LocationServiceClient;
import location.StoredGeofence;

public final class LocationServiceStandIn extends Binder {
    public final boolean withCallback;
    public final Map<PendingIntent, Map<String, StoredGeofence>> geofences = new LinkedHashMap<>();
    /** The transaction codes of the add and remove calls received, in order. */
    public final List<Integer> calls = new ArrayList<>();
    private final Set<String> inside = new HashSet<>();

    public LocationServiceStandIn(boolean withCallback) {
        this.withCallback = withCallback;
    }

    /** Makes this the service that the location client binds to. */
    public static LocationServiceStandIn install(Application app, boolean withCallback) {
        LocationServiceStandIn service = new LocationServiceStandIn(withCallback);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(LocationServiceClient.serviceIntent(),
                new ComponentName("com.google.android.gms", "LocationService"), service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != LocationServiceClient.GET_FEATURES && code != 97 && code != 57
                && code != PendingIntentCall.REMOVE_BY_INTENT) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(LocationServiceClient.DESCRIPTOR);
        reply.writeNoException();
        if (code == LocationServiceClient.GET_FEATURES) {
            reply.writeInt(withCallback ? 1 : 0);
            if (withCallback) {
                reply.writeString("geofences_with_callback");
                reply.writeLong(1);
            }
            return true;
        }
        calls.add(code);
        if (code == PendingIntentCall.REMOVE_BY_INTENT) {
            geofences.remove(readPendingIntent(data));
        } else {
            GeofenceRequest request = data.readInt() != 0 ? GeofenceRequest.CREATOR.createFromParcel(data) : null;
            Map<String, StoredGeofence> kept = geofences.computeIfAbsent(readPendingIntent(data), k -> new LinkedHashMap<>());
            for (StoredGeofence fence : request.geofences) {
                kept.put(fence.requestId, fence);
            }
        }
        IBinder callback = data.readStrongBinder();
        Parcel status = Parcel.obtain();
        status.writeInt(0);
        callback.transact(IBinder.FIRST_CALL_TRANSACTION, status, null, IBinder.FLAG_ONEWAY);
        status.recycle();
        return true;
    }

    private static PendingIntent readPendingIntent(Parcel data) {
        return data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
    }

    /** The device is now at location: sends enter (1) and exit (2) for the geofences it crossed. */
    public void moveTo(Context context, Location location) throws PendingIntent.CanceledException {
        for (Map.Entry<PendingIntent, Map<String, StoredGeofence>> entry : geofences.entrySet()) {
            ArrayList<byte[]> entered = new ArrayList<>();
            ArrayList<byte[]> exited = new ArrayList<>();
            for (StoredGeofence fence : entry.getValue().values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        fence.latitude, fence.longitude, distance);
                boolean in = distance[0] <= fence.radius;
                if (in == inside.contains(fence.requestId)) {
                    continue;
                }
                if (in) inside.add(fence.requestId); else inside.remove(fence.requestId);
                if ((fence.transitionTypes & (in ? 1 : 2)) != 0) {
                    Parcel parcel = Parcel.obtain();
                    fence.writeToParcel(parcel, 0);
                    (in ? entered : exited).add(parcel.marshall());
                    parcel.recycle();
                }
            }
            send(context, entry.getKey(), 1, entered, location);
            send(context, entry.getKey(), 2, exited, location);
        }
    }

    private static void send(Context context, PendingIntent target, int transition, ArrayList<byte[]> fences,
                             Location location) throws PendingIntent.CanceledException {
        if (!fences.isEmpty()) {
            target.send(context, 0, new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location));
        }
    }
}
