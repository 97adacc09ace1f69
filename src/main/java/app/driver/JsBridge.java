/*
 * Exposes methods to the page's JavaScript and turns its calls into stored preferences, geofence
 * changes and UI actions. Stop payloads are kept in shared preferences, and geofences are rebuilt
 * only when the load or its stops change. WebView invokes these methods off the UI thread, so
 * dialog and permission work is posted back to it, while storage and geofence work goes through
 * DriverUtils.
 */
package app.driver;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.evdavan.driver.MainActivity;

import org.json.JSONObject;

public final class JsBridge {
  public final MainActivity activity;
  public JsBridge(MainActivity activity) { this.activity = activity; }

  /** Current location permission: "always" / "app" / "off". */
  @JavascriptInterface
  public String locationState() {
    return DriverUtils.hasBackgroundLocation(activity) ? "always"
        : DriverUtils.hasFineLocation(activity) ? "app" : "off";
  }

  /**
   * Page pushes the latest stops + driver token + loadId. We persist them,
   * (re)register geofences, and set the driver token for the native queue.
   */
  @JavascriptInterface
  public void syncStops(String payload) {
    // Locks the same class object as DriverUtils' static synchronized methods, so a sync cannot
    // interleave with registering or removing geofences.
    synchronized (DriverUtils.class) {
      SharedPreferences prefs = DriverUtils.getPrefs(activity);

      JSONObject obj;
      // A payload that isn't valid JSON is dropped before anything is stored, including the token.
      try { obj = new JSONObject(payload); } catch (Exception ignore) { return; }

      // The token is stored on every sync, even when the stops are unchanged; a missing token
      // becomes an empty string, which flushQueue treats as no token.
      prefs.edit().putString("token", obj.optString("token", "")).apply();

      // Fingerprint of the load: loadId followed by the stops array's JSON text, so editing any
      // stop changes it.
      final String stopsKey = obj.optString("loadId") + obj.optJSONArray("stops");
      final boolean changed = !stopsKey.equals(prefs.getString("stopsKey", null));
      // Re-registers when the fingerprint differs or the stored state isn't marked registered.
      // registerStops reads the payload back from prefs, so the payload must be saved first.
      if (changed || !prefs.getBoolean("registered", false)) {
        prefs.edit().putString("stops", payload)
                .putString("stopsKey", stopsKey)
                .putBoolean("registered", false).apply();
        DriverUtils.registerStops(activity);
      }
    }
  }

  /** Account signed out: stop watching and forget the token. */
  @JavascriptInterface
  public void signedOut() {
    DriverUtils.removeGeofences(activity);
    DriverUtils.getPrefs(activity).edit().remove("token").apply();
  }

  /** "Ask location": ask for the location permission, or for background access once it is granted. */
  @JavascriptInterface
  public void askLocation() {
    activity.runOnUiThread(new MainActivityTask(activity, 0));
  }

  /** Let the user re-enter the server URL. */
  @JavascriptInterface
  public void changeServer() {
    activity.runOnUiThread(new MainActivityTask(activity, 1));
  }

  /** Drop the stored stops and their geofences. */
  @JavascriptInterface
  public void clearStops() {
    DriverUtils.removeGeofences(activity);
  }

  /** App version reported to the page. */
  @JavascriptInterface
  public String version() {
    return "1.2";
  }
}
