/*
 * Robolectric tests of how JsBridge turns stop payloads into geofences held by
 * LocationServiceStandIn. Request ids take the form "loadId|stopId". The tests check radius,
 * expiry and transition types, the order of recorded calls, that an unchanged payload causes no
 * calls, a cap of 90 stops, rejection of bad JSON or missing permission, removal on sign-out and
 * clearStops, and failure when no location service is installed.
 */
package com.evdavan.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiSettings;
import api.NoApiOptions;
import app.driver.DriverUtils;
import app.driver.JsBridge;
import calls.ApiCallBuilder;
import dispatch.PendingIntentCall;
import errors.StatusException;
import host.LocationServiceStandIn;
import location.GeofencingApiClient;
import location.LocationApis;
import location.StoredGeofence;
import tasks.PendingTask;

@RunWith(RobolectricTestRunner.class)
public class GeofenceRegistrationTest {
    /**
     * Stop 12 gives r 100 and stop 13 gives none. The test below expects radii of 150 and 300 for
     * them. GeofenceEventsTest reuses this payload.
     */
    static final String PAYLOAD = "{\"token\":\"t\",\"loadId\":\"L7\",\"stops\":["
            + "{\"id\":\"12\",\"lat\":45.8,\"lon\":15.9,\"r\":100},{\"id\":\"13\",\"lat\":45.9,\"lon\":16.0}]}";

    Application app;
    SharedPreferences prefs;
    JsBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = DriverUtils.getPrefs(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The bridge is bound to an activity that setup has taken through resume.
        bridge = new JsBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * This returns the fences held under the app's geofence PendingIntent, or null once they are
     * removed.
     */
    Map<String, StoredGeofence> held(LocationServiceStandIn service) {
        return service.geofences.get(DriverUtils.geofencePendingIntent(app));
    }

    /**
     * The idle runs registration work and callbacks posted to the main looper, so the test can
     * assert right after.
     */
    void sync(String payload) {
        bridge.syncStops(payload);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncStopsRegistersEachStopOnce() {
        LocationServiceStandIn service = LocationServiceStandIn.install(app, true);
        sync(PAYLOAD);
        Map<String, StoredGeofence> fences = held(service);
        // Keys come out in payload order, and each is prefixed with the load id.
        assertEquals(Arrays.asList("L7|12", "L7|13"), List.copyOf(fences.keySet()));
        StoredGeofence first = fences.get("L7|12");
        assertEquals(150f, first.radius, 0);
        assertEquals(300f, fences.get("L7|13").radius, 0);
        assertEquals(45.8, first.latitude, 0);
        assertEquals(3, first.transitionTypes);
        // The expiry must be 7 days, 604800000 ms, past the current elapsed realtime, within 5 s.
        assertEquals(SystemClock.elapsedRealtime() + 7L * 24 * 60 * 60 * 1000, first.expirationTime, 5000);
        assertTrue(prefs.getBoolean("registered", false));
        assertEquals("t", prefs.getString("token", null));
        // Registration records a removal by PendingIntent first and then the add call, code 97
        // here. Without the callback feature the add call is code 57, as the next test shows.
        assertEquals(Arrays.asList(PendingIntentCall.REMOVE_BY_INTENT, 97), service.calls);

        // The same payload again adds no calls, so the count stays at 2.
        sync(PAYLOAD);
        assertEquals(2, service.calls.size());

        // When stop 13 becomes 14, the held set becomes 12 and 14, and 13 is no longer held.
        sync(PAYLOAD.replace("\"13\"", "\"14\""));
        assertEquals(Arrays.asList("L7|12", "L7|14"), List.copyOf(held(service).keySet()));
    }

    @Test
    public void olderAddPathWithoutCallbackFeature() {
        LocationServiceStandIn service = LocationServiceStandIn.install(app, false);
        sync(PAYLOAD);
        assertEquals(Arrays.asList(PendingIntentCall.REMOVE_BY_INTENT, 57), service.calls);
        assertEquals(2, held(service).size());
        assertTrue(prefs.getBoolean("registered", false));
    }

    @Test
    public void onlyTheFirstNinetyStopsAreRegistered() {
        LocationServiceStandIn service = LocationServiceStandIn.install(app, true);
        StringBuilder stops = new StringBuilder();
        // This builds 120 stops with ids 0 to 119, all at one point. Only ids 0 to 89 are
        // registered, so "L7|89" is held and "L7|90" is not.
        for (int i = 0; i < 120; i++) {
            stops.append(i == 0 ? "" : ",").append("{\"id\":\"").append(i).append("\",\"lat\":45,\"lon\":16}");
        }
        sync("{\"token\":\"t\",\"loadId\":\"L7\",\"stops\":[" + stops + "]}");
        Map<String, StoredGeofence> fences = held(service);
        assertEquals(90, fences.size());
        assertTrue(fences.containsKey("L7|89"));
        assertFalse(fences.containsKey("L7|90"));
    }

    @Test
    public void badPayloadOrNoPermissionRegistersNothing() {
        LocationServiceStandIn service = LocationServiceStandIn.install(app, true);
        // Text that is not JSON stores neither stops nor token.
        sync("not json");
        assertNull(prefs.getString("stops", null));
        assertNull(prefs.getString("token", null));

        // Without fine location the payload reaches the service with no call at all, and
        // "registered" stays false.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sync(PAYLOAD);
        assertTrue(service.calls.isEmpty());
        assertFalse(prefs.getBoolean("registered", false));
    }

    @Test
    public void signedOutAndClearStopsRemoveGeofences() {
        LocationServiceStandIn service = LocationServiceStandIn.install(app, true);
        sync(PAYLOAD);
        // Sign-out removes the fences and the token. clearStops below removes the fences, the
        // stored stops and the "registered" flag.
        bridge.signedOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(held(service));
        assertNull(prefs.getString("token", null));

        sync(PAYLOAD);
        bridge.clearStops();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(held(service));
        assertNull(prefs.getString("stops", null));
        assertFalse(prefs.getBoolean("registered", false));
    }

    @Test
    public void withoutLocationServiceCallsFail() {
        // No LocationServiceStandIn is installed here, so registration leaves "registered" false.
        sync(PAYLOAD);
        assertFalse(prefs.getBoolean("registered", false));

        // A direct execute through GeofencingApiClient must end with a StatusException once the
        // main looper idles.
        ApiCallBuilder call = new ApiCallBuilder();
        call.remoteCall = new PendingIntentCall(4, DriverUtils.geofencePendingIntent(app));
        PendingTask task = new GeofencingApiClient(app, LocationApis.geofencingApi, NoApiOptions.instance,
                ApiSettings.defaults).execute(1, call.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.error instanceof StatusException);
    }
}
