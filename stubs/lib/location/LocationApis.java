/*
 * Replacement (stubs/lib) for the Google Play services location APIs: the geofencing API, whose
 * builder makes the client of the location service.
 */
package location;

import android.content.Context;
import android.os.Looper;

import api.ApiClient;
import api.NoApiOptions;
import app.driver.DriverUtils;
import app.notify.GeofenceTask;
import calls.ClientCallbacks;
import support.ClientConfig;

public abstract class LocationApis {
    public static final GeofenceTask geofencingApi = new GeofenceTask("LocationServices.API", new DriverUtils() {
        @Override
        public ApiClient buildClient(Context context, Looper looper, ClientConfig clientSettings, Object apiOptions,
                                     ClientCallbacks connectionCallbacks, ClientCallbacks connectionFailedListener) {
            return new LocationServiceClient(context, clientSettings, connectionCallbacks);
        }
    }, NoApiOptions.instance);
}
