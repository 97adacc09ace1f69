/*
 * Plays several unrelated roles, chosen by kind, and first and second hold different objects in
 * each role. Kind 7 carries a geofence request and a PendingIntent. When run with a location
 * service client, it writes both into a parcel for the location manager service. Kind 3 holds two
 * synchronized weak maps, which failPending reads. Kind 5 collects name=value strings that
 * toString joins. Kind 6 pairs a SparseIntArray with the shared AvailabilityChecker.
 */
package app.notify;

import android.app.PendingIntent;
import android.os.Parcel;
import android.util.SparseIntArray;

import com.google.android.gms.common.api.Status;

import app.driver.DriverUtils;

import calls.ClientCall;

import common.ApiFeature;
import common.AvailabilityChecker;
import common.CommonOptions;

import errors.StatusException;

import geofence.GeofenceRequest;

import location.GeofenceCallback;
import location.GeofenceStatusCallback;
import location.LocationServiceClient;
import location.LocationServiceProxy;
import location.ParcelWriter;

import tasks.CompletionListener;
import tasks.CompletionSource;
import tasks.PendingTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class GeofenceTask implements CompletionListener, ClientCall {

    public final int kind;
    public Object first;
    public Object second;

    public GeofenceTask(GeofenceRequest request, PendingIntent pendingIntent) {
        this.kind = 7;
        this.first = request;
        this.second = pendingIntent;
    }

    /**
     * The owner argument goes into second and the source argument into first, which is the reverse
     * of their argument order.
     */
    public GeofenceTask(Object owner, Object source, int kind) {
        this.kind = kind;
        this.second = owner;
        this.first = source;
    }

    public GeofenceTask(Object instance) {
        this.kind = 5;
        this.second = instance;
        this.first = new ArrayList<>();
    }

    /**
     * Only name and clientBuilder are kept. The options argument is not stored.
     */
    public GeofenceTask(String name, DriverUtils clientBuilder, CommonOptions options) {
        this.kind = 1;
        this.second = name;
        this.first = clientBuilder;
    }

    /**
     * Every kind other than 3 and 6 leaves first and second null.
     */
    public GeofenceTask(int kind) {
        this.kind = kind;
        switch (kind) {
            case 3: {
                this.first = Collections.synchronizedMap(new WeakHashMap<>());
                this.second = Collections.synchronizedMap(new WeakHashMap<>());
                return;
            }
            case 6: {
                this.first = new SparseIntArray();
                this.second = AvailabilityChecker.INSTANCE;
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Expects second to be a kind 3 task and first to be the CompletionSource stored as a key in
     * that task's second map. The finished source is removed from that map.
     */
    @Override
    public void onComplete(PendingTask task) {
        ((Map) ((GeofenceTask) this.second).second).remove(this.first);
    }

    @Override
    public void run(Object client, Object source) {
        CompletionSource completion = (CompletionSource) source;
        LocationServiceClient serviceClient = (LocationServiceClient) client;
        ApiFeature[] features = serviceClient.getAvailableFeatures();
        GeofenceRequest request = (GeofenceRequest) this.first;
        PendingIntent pendingIntent = (PendingIntent) this.second;
        // Scans the features linearly for geofences_with_callback. A null array, a missing feature
        // or a version below 1 all fall through to the older transaction after the if.
        if (features != null) {
            int n = 0;
            ApiFeature feature;
            while (true) {
                if (n >= features.length) {
                    feature = null;
                    break;
                }
                feature = features[n];
                if ("geofences_with_callback".equals(feature.name)) {
                    break;
                }
                ++n;
            }
            // The newer path uses transaction code 97 with a GeofenceCallback. Both paths write
            // the interface token, request, intent and callback binder in this fixed order, which
            // the receiving side reads in the same sequence.
            if (feature != null && feature.getVersion() >= 1L) {
                LocationServiceProxy service = serviceClient.getService();
                GeofenceCallback callback = new GeofenceCallback(completion);
                Parcel parcel = Parcel.obtain();
                parcel.writeInterfaceToken("com.google.android.gms.location.internal.IGoogleLocationManagerService");
                ParcelWriter.write(parcel, request);
                ParcelWriter.write(parcel, pendingIntent);
                parcel.writeStrongBinder(callback);
                service.transact(parcel, 97);
                // Returning here stops the code-57 transaction below from also being sent.
                return;
            }
        }
        LocationServiceProxy service = serviceClient.getService();
        GeofenceStatusCallback callback = new GeofenceStatusCallback(completion);
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken("com.google.android.gms.location.internal.IGoogleLocationManagerService");
        ParcelWriter.write(parcel, request);
        ParcelWriter.write(parcel, pendingIntent);
        parcel.writeStrongBinder(callback);
        service.transact(parcel, 57);
    }

    /**
     * The name comes first, so add(5, "id") appends "id=5".
     */
    public void add(Object value, String name) {
        String entry = name + "=" + value;
        ((ArrayList) this.first).add(entry);
    }

    /**
     * Each map is copied while holding that map's own lock, so the loops work on stable snapshots
     * while other threads keep using the maps.
     */
    public void failPending(boolean failAll, Status status) {
        HashMap map;
        synchronized ((Map) this.first) {
            map = new HashMap<>((Map) this.first);
        }
        HashMap sources;
        synchronized ((Map) this.second) {
            sources = new HashMap<>((Map) this.second);
        }
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (failAll || (Boolean) entry.getValue()) {
                ((PendingTask) entry.getKey()).finish(null, new StatusException(status));
            }
        }
        // When failAll is true every source is failed. Otherwise only the entries whose value is true
        // get a StatusException built from status.
        for (Map.Entry entry : (Set<Map.Entry>) sources.entrySet()) {
            if (!failAll && !(Boolean) entry.getValue()) continue;
            ((CompletionSource) entry.getKey()).trySetError(new StatusException(status));
        }
    }

    @Override
    public String toString() {
        // Only kind 5 overrides the default. For example, second of class Foo with entries "a=1"
        // and "b=2" gives "Foo{a=1, b=2}".
        if (this.kind != 5) {
            return super.toString();
        }
        StringBuilder stringBuilder = new StringBuilder(100);
        stringBuilder.append(this.second.getClass().getSimpleName());
        stringBuilder.append('{');
        ArrayList list = (ArrayList) this.first;
        int size = list.size();
        for (int n = 0; n < size; ++n) {
            stringBuilder.append(list.get(n));
            if (n >= size - 1) continue;
            stringBuilder.append(", ");
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
