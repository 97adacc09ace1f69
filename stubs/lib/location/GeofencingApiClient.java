/*
 * Replacement (stubs/lib) for the Google Play services geofencing client. The first call makes
 * the client of the location service, which binds to it; calls wait until it is connected. Each
 * call's source is tracked in a kind-3 GeofenceTask until its task completes, and a failed
 * connection fails them all.
 */
package location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

import api.ApiClient;
import api.ApiClientBase;
import api.ApiSettings;
import app.driver.DriverUtils;
import app.notify.GeofenceTask;
import calls.ApiCallBuilder;
import calls.ClientCall;
import calls.ClientCallbacks;
import support.ClientConfig;
import tasks.CompletionSource;
import tasks.ListenerEntry;
import tasks.PendingTask;

/**
 * Runs a call at once when connected; otherwise it queues the call and, on first need, makes and
 * connects the client. onConnected runs the queued calls in order, and onConnectionFailed drops
 * them, clears the client and hands the status to the tracker's failPending.
 */
public final class GeofencingApiClient extends ApiClientBase implements ClientCallbacks {
    public final Context context;
    public final GeofenceTask api;
    public final Object options;
    public final ApiSettings settings;
    public final GeofenceTask tracker = new GeofenceTask(3);
    public final Map<CompletionSource, ClientCall> waiting = new LinkedHashMap<>();
    public ApiClient client;
    public boolean connected;

    public GeofencingApiClient(Context context, GeofenceTask api, Object options, ApiSettings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.settings = settings;
    }

    @Override
    public synchronized PendingTask execute(int method, ApiCallBuilder call) {
        CompletionSource source = new CompletionSource();
        ((Map) tracker.second).put(source, call.autoResolve);
        source.task.listeners.add(new ListenerEntry(settings.executor, new GeofenceTask(tracker, source, 2)));
        if (connected) {
            call.remoteCall.run(client, source);
            return source.task;
        }
        waiting.put(source, call.remoteCall);
        if (client == null) {
            client = ((DriverUtils) api.first).createClient(context, Looper.getMainLooper(),
                    new ClientConfig(settings.executor), options, this, this);
            client.connect();
        }
        return source.task;
    }

    @Override
    public synchronized void onConnected() {
        connected = true;
        for (Map.Entry<CompletionSource, ClientCall> entry : waiting.entrySet()) {
            entry.getValue().run(client, entry.getKey());
        }
        waiting.clear();
    }

    @Override
    public synchronized void onConnectionFailed(Status status) {
        client = null;
        connected = false;
        waiting.clear();
        tracker.failPending(true, status);
    }
}
