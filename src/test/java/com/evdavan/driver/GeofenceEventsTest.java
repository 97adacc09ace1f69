/*
 * Robolectric tests of geofence events, from the GeoReceiver broadcast through the stored "queue"
 * pref to the server's upload endpoint. setUp stores the server address, token "t" and
 * GeofenceRegistrationTest.PAYLOAD, and grants fine location. Uploads finish off the main thread,
 * so awaitEvents polls the server. Other tests check which answers empty the queue, which
 * broadcasts are filtered out, and that boot and activity resume each trigger a flush.
 */
package com.evdavan.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.driver.DriverUtils;
import host.DriverServerStandIn;
import host.LocationServiceStandIn;
import location.StoredGeofence;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventsTest {
    Application app;
    SharedPreferences prefs;
    DriverServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These are the same prefs that DriverUtils reads, so values written here steer the
        // production code.
        prefs = DriverUtils.getPrefs(app);
        // The server is built with token "t", the same token stored below, so uploads made with
        // the stored token are accepted.
        server = new DriverServerStandIn("t");
        prefs.edit().putString("server", server.url()).putString("token", "t")
                .putString("stops", GeofenceRegistrationTest.PAYLOAD).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Stopping the server after each test keeps one test's server from serving the next.
        server.stop();
    }

    /**
     * The time set here is what an event's "at" field is formatted from.
     */
    static Location at(double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    /**
     * This loop runs at most 500 rounds of main-looper idle plus a 10 ms sleep, about 5 s. The
     * exact count asserted after it also fails on extra events, not only missing ones.
     */
    void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 500 && server.events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, server.events.size());
    }

    /**
     * "[]" is the default when nothing is stored, so an absent queue and an emptied queue both
     * compare equal to "[]".
     */
    String queue() {
        return prefs.getString("queue", "[]");
    }

    @Test
    public void enterAndExitReachTheServer() throws Exception {
        LocationServiceStandIn service = LocationServiceStandIn.install(app, true);
        // registerStops reads the stored payload. The idle finishes the registration callbacks
        // before the location moves.
        DriverUtils.registerStops(app);
        shadowOf(Looper.getMainLooper()).idle();

        // The fix is at stop 12's centre. The event splits the request id "L7|12" into loadId and
        // stopId, and "at" is the fix time as UTC with milliseconds.
        service.moveTo(app, at(45.8, 15.9, 1700000000000L));
        awaitEvents(1);
        assertEquals("{\"type\":\"geofence\",\"loadId\":\"L7\",\"stopId\":\"12\",\"kind\":\"enter\","
                + "\"at\":\"2023-11-14T22:13:20.000Z\"}", server.events.get(0));

        // 0.01 degree of latitude is about 1.1 km, far outside stop 12's 150 m radius, so this fix
        // yields "exit". Both uploads leave the queue empty.
        service.moveTo(app, at(45.81, 15.9, 1700000060000L));
        awaitEvents(2);
        assertEquals("exit", new JSONObject(server.events.get(1)).getString("kind"));
        assertEquals("[]", queue());
    }

    void queueOne() throws Exception {
        // Each call adds one minimal event, so tests can count queue entries.
        DriverUtils.enqueueEvent(app, new JSONObject().put("type", "geofence").put("stopId", "12"));
    }

    @Test
    public void flushDropsSentEventsOnlyOnAFinalAnswer() throws Exception {
        // With 500 the event stays, leaving 1. The next pass queues a second one, and the 400
        // answer then empties the queue, dropping both.
        for (int status : new int[]{500, 400}) {
            server.failWith = status;
            queueOne();
            DriverUtils.flushQueue(app);
            assertEquals(status == 500 ? 1 : 0, new JSONArray(queue()).length());
        }
        server.failWith = 0;
        // A wrong token also ends with the event removed from the queue.
        prefs.edit().putString("token", "wrong").apply();
        queueOne();
        DriverUtils.flushQueue(app);
        assertEquals("[]", queue());

        // With an empty token the event stays queued, and 1 entry remains.
        prefs.edit().putString("token", "").apply();
        queueOne();
        DriverUtils.flushQueue(app);
        assertEquals(1, new JSONArray(queue()).length());

        prefs.edit().putString("token", "t").apply();
        // An event queued while an upload is running must survive the flush. The server receives 1
        // event, yet 1 stays in the queue, so only what was sent is removed.
        server.duringUpload = () -> {
            try {
                queueOne();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        DriverUtils.flushQueue(app);
        assertEquals(1, server.events.size());
        assertEquals(1, new JSONArray(queue()).length());

        // With the server stopped, the flush fails and the queued event is kept.
        server.stop();
        DriverUtils.flushQueue(app);
        assertEquals(1, new JSONArray(queue()).length());
    }

    /**
     * The fence is serialized to raw bytes, the form in which the broadcast carries its geofence
     * list, and the Parcel is recycled once the bytes are copied out.
     */
    static byte[] marshalled(String requestId) {
        Parcel parcel = Parcel.obtain();
        new StoredGeofence(requestId, 3, 1, 45.8, 15.9, 150, 0, 0).writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * The list extra is added only when ids are given, which lets a test send a broadcast without
     * one. The idle runs the receiver before the method returns.
     */
    void broadcast(int errorCode, int transition, String... requestIds) {
        Intent intent = new Intent(app, GeoReceiver.class).putExtra("gms_error_code", errorCode)
                .putExtra("com.google.android.location.intent.extra.transition", transition);
        if (requestIds.length > 0) {
            ArrayList<byte[]> list = new ArrayList<>();
            for (String id : requestIds) {
                list.add(marshalled(id));
            }
            intent.putExtra("com.google.android.location.intent.extra.geofence_list", list);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverSkipsErrorsDwellAndBadIds() throws Exception {
        prefs.edit().remove("token").apply();
        // Four broadcasts are sent: one with error code 1000, one with transition 4, one with no
        // geofence list, and one with ids "L7" and "L7|12|x".
        broadcast(1000, 1, "L7|12");
        broadcast(-1, 4, "L7|12");
        broadcast(-1, 1);
        broadcast(-1, 2, "L7", "L7|12|x");
        List<String> stopIds = new ArrayList<>();
        JSONArray queued = new JSONArray(queue());
        for (int i = 0; i < queued.length(); i++) {
            stopIds.add(queued.getJSONObject(i).getString("stopId"));
        }
        // Only "L7|12|x" is queued, with stopId "12|x", so the split happens at the first '|'
        // alone. "L7" has no '|' and is skipped.
        assertEquals(Arrays.asList("12|x"), stopIds);
    }

    @Test
    public void bootRegistersAgainAndFlushes() throws Exception {
        LocationServiceStandIn service = LocationServiceStandIn.install(app, true);
        // The flag is set as if stops were registered before a reboot. Boot must register both
        // stops again, keep the flag and upload the queued event.
        prefs.edit().putBoolean("registered", true).apply();
        queueOne();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        awaitEvents(1);
        assertEquals(2, service.geofences.get(DriverUtils.geofencePendingIntent(app)).size());
        assertTrue(prefs.getBoolean("registered", false));
    }

    @Test
    public void resumingTheActivityFlushes() throws Exception {
        queueOne();
        // setup drives the activity through resume, and resuming alone must send the queued event.
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitEvents(1);
    }
}
