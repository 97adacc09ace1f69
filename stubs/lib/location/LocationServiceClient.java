/*
 * Replacement (stubs/lib) for the Google Play services client of the location service: binds to
 * the service, asks which features it offers, and calls back when connected or failed.
 */
package location;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import api.ApiClient;
import app.service.ServiceBinder;
import calls.ClientCallbacks;
import common.ApiFeature;
import support.BoundServiceConnection;
import support.ClientConfig;

public final class LocationServiceClient implements ApiClient {
    public static final String DESCRIPTOR = "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    /** Transaction that answers the offered features: a count, then a name and a version each. */
    public static final int GET_FEATURES = 1;
    /** Status of a connection that could not be made or was lost. */
    public static final int CONNECTION_FAILED = 17;

    public final Context context;
    public final ClientConfig config;
    public final ClientCallbacks callbacks;
    public LocationServiceProxy service;
    public ApiFeature[] features;

    public LocationServiceClient(Context context, ClientConfig config, ClientCallbacks callbacks) {
        this.context = context;
        this.config = config;
        this.callbacks = callbacks;
    }

    public static Intent serviceIntent() {
        return new Intent("com.google.android.location.internal.GoogleLocationManagerService.START")
                .setPackage("com.google.android.gms");
    }

    @Override
    public void connect() {
        if (!ServiceBinder.bindService(context, serviceIntent(), config.executor, new BoundServiceConnection(this))) {
            callbacks.onConnectionFailed(new Status(CONNECTION_FAILED));
        }
    }

    /** The bound service, or null when there is none. */
    public void onBound(IBinder binder) {
        if (binder == null) {
            service = null;
            callbacks.onConnectionFailed(new Status(CONNECTION_FAILED));
            return;
        }
        service = new LocationServiceProxy(binder);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        Parcel reply = service.transact(data, GET_FEATURES);
        ApiFeature[] offered = new ApiFeature[reply.readInt()];
        for (int i = 0; i < offered.length; i++) {
            offered[i] = new ApiFeature(reply.readString(), reply.readLong());
        }
        reply.recycle();
        features = offered;
        callbacks.onConnected();
    }

    /** The features that the connected service offers. */
    public ApiFeature[] getAvailableFeatures() {
        return features;
    }

    public LocationServiceProxy getService() {
        return service;
    }
}
