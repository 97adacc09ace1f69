/*
 * Turns a geofence broadcast into queued "geofence" events, one per fence whose request id holds a
 * load id and a stop id. It then flushes the queue on a background thread. Errors, dwell
 * transitions and broadcasts without fences queue nothing. All events from one broadcast share a
 * single UTC timestamp.
 */
package com.evdavan.driver;

import geo.GeofenceEvent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.driver.DriverUtils;
import app.driver.EventFlushTask;

import org.json.JSONObject;

import location.StoredGeofence;

public class GeoReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String kind;
        GeofenceEvent event;
        if (intent != null) {
            // An error code of -1 means the broadcast reported no error.
            int errorCode = intent.getIntExtra("gms_error_code", -1);
            int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
            // Only enter (1), exit (2) and dwell (4) are kept.
            if (transition != 1 && transition != 2 && transition != 4) transition = -1;

            // Each list element is a marshalled parcel of one StoredGeofence.
            ArrayList serialized = (ArrayList) intent.getSerializableExtra(
                    "com.google.android.location.intent.extra.geofence_list");
            ArrayList<StoredGeofence> fences = null;
            if (serialized != null) {
                fences = new ArrayList<>(serialized.size());
                int size = serialized.size();
                for (int i = 0; i < size; i++) {
                    byte[] bytes = (byte[]) serialized.get(i);
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes, 0, bytes.length);
                    // unmarshall leaves the read position at the end of the data, so it is reset
                    // before reading the geofence.
                    parcel.setDataPosition(0);
                    StoredGeofence fence = StoredGeofence.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    fences.add(fence);
                }
            }
            Location triggering = intent.getParcelableExtra(
                    "com.google.android.location.intent.extra.triggering_location");
            // An event exists when there are fences or an error. A broadcast with neither yields
            // null.
            event = fences != null || errorCode != -1
                    ? new GeofenceEvent(errorCode, transition, fences, triggering) : null;
        } else {
            event = null;
        }
        // Error events and events without a fence list stop here.
        if (event == null || event.errorCode != -1 || event.geofences == null) return;

        int t = event.transition;
        // Dwell (4) and unknown (-1) transitions return without queuing anything.
        if (t == 1) kind = "enter";
        else if (t == 2) kind = "exit";
        else return;

        // Use the triggering location's time when known, else the current time.
        Location location = event.location;
        // A location time of 0 or below counts as unknown.
        long tmillis = (location != null && location.getTime() > 0)
                ? location.getTime() : System.currentTimeMillis();
        DateFormat iso = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal 'Z' suffix is only correct because the formatter is set to UTC.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String at = iso.format(new Date(tmillis));

        for (StoredGeofence fence : (List<StoredGeofence>) event.geofences) {
            // Request id is "<loadId>|<stopId>".
            String[] parts = fence.requestId.split("\\|", 2);
            // The split has a limit of 2, so "L1|S9|x" gives loadId "L1" and stopId "S9|x", while
            // "L1" alone is skipped.
            if (parts.length != 2) continue;
            try {
                // Queue the event for delivery.
                JSONObject ev = new JSONObject();
                ev.put("type", "geofence");
                ev.put("loadId", parts[0]);
                ev.put("stopId", parts[1]);
                ev.put("kind", kind);
                ev.put("at", at);
                DriverUtils.enqueueEvent(context, ev);
            } catch (Exception ignored) {}
        }

        // Send in the background while the pending result keeps the broadcast alive.
        PendingResult pending = goAsync();
        Context appCtx = context.getApplicationContext();
        // goAsync is called only after the events are queued, and its PendingResult is handed to
        // the flush task.
        new Thread(new EventFlushTask(appCtx, pending)).start();
    }
}
