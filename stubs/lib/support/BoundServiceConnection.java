/*
 * Replacement (stubs/lib) for the Google Play services service connection: hands the bound binder
 * to the client; a lost connection hands it null.
 */
package support;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import location.LocationServiceClient;

public final class BoundServiceConnection implements ServiceConnection {
    public final LocationServiceClient client;

    public BoundServiceConnection(LocationServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        client.onBound(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.onBound(null);
    }
}
