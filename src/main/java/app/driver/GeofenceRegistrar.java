/*
 * Finishes the geofence re-registration that DriverUtils.registerStops begins. That method first
 * issues a removal call and attaches this listener to it. When the removal task completes,
 * onComplete sends the prepared geofences in one add request bound to the same broadcast
 * PendingIntent. The geofence list, client and context are fixed at construction and are read only
 * here.
 */
package app.driver;

import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;

import app.notify.GeofenceTask;
import calls.ApiCallBuilder;
import geofence.GeofenceRequest;
import location.GeofencingApiClient;
import location.StoredGeofence;
import support.Checks;
import tasks.CompletionListener;
import tasks.ListenerEntry;
import tasks.MainExecutors;
import tasks.MainThreadExecutor;
import tasks.PendingTask;

public final class GeofenceRegistrar implements CompletionListener {
  public final ArrayList geofences;
  public final GeofencingApiClient client;
  public final Context context;

  public GeofenceRegistrar(ArrayList geofences, GeofencingApiClient client, Context context) {
    this.geofences = geofences;
    this.client = client;
    this.context = context;
  }

  @Override
  public final void onComplete(PendingTask task) {
    // Runs once the removal finishes; the task's result is never read, so the add goes ahead
    // whether the removal succeeded or not.
      // With no stops, the old geofences stay removed and no add request is sent.
      if (!geofences.isEmpty()) {
          ArrayList validated = new ArrayList();
          for (StoredGeofence geofence : (ArrayList<StoredGeofence>) geofences) {
            Checks.require("Geofence must be created using Geofence.Builder.", geofence instanceof StoredGeofence);
            validated.add(geofence);
        }
        Checks.require("No geofence has been added to this request.", !validated.isEmpty());
        // The list is copied into the request, so later changes to the geofences list don't reach
        // it.
        GeofenceRequest request = new GeofenceRequest(new ArrayList(validated), 1, null);
        try {
          // This is the same PendingIntent the removal used, so transitions are delivered to
          // GeoReceiver.
          PendingIntent pendingIntent = DriverUtils.geofencePendingIntent(context);
          ApiCallBuilder taskApiCall = new ApiCallBuilder();
          taskApiCall.autoResolve = true;
          taskApiCall.remoteCall = new GeofenceTask(request, pendingIntent);
          taskApiCall.methodKey = 2424;
          PendingTask addTask = client.execute(1, taskApiCall.build());
          ContextHolder receiver = new ContextHolder(context);

          MainThreadExecutor executor = MainExecutors.mainThread;
          ListenerEntry completeListener = new ListenerEntry(executor, receiver);
          // The entry joins the listener list before notifyListeners runs, and its callbacks go
          // through the main-thread executor.
          addTask.listeners.add(completeListener);
          addTask.notifyListeners();
        } catch (SecurityException ignore) {
          // No location permission: nothing gets registered
        }
      }
  }
}
