/*
 * Static helpers for the driver app in four areas: permission checks and preference access,
 * geofence registration and removal through the location client, a persistent JSON event queue
 * uploaded in batches, and readers for length-prefixed Parcel fields. All stored state lives in
 * one private preferences file under the keys token, stops, stopsKey, registered, queue and
 * server. The static synchronized methods and JsBridge.syncStops lock the same class object, so
 * changes to the stored stops and to the queue do not interleave. Each Parcel reader takes a field
 * spec that gives the size and leaves the parcel just past the field.
 */
package app.driver;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.evdavan.driver.GeoReceiver;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiClient;
import api.ApiClientBase;
import api.ApiSettings;
import api.ConnectedCallback;
import api.ConnectionFailureCallback;
import api.NoApiOptions;
import calls.ApiCallBuilder;
import calls.ClientCallbacks;
import dispatch.PendingIntentCall;
import geofence.GeofenceBuilder;
import geofence.LocationServicesHolder;
import location.GeofencingApiClient;
import location.LocationApis;
import support.Checks;
import support.ClientConfig;
import tasks.ListenerEntry;
import tasks.MainExecutors;
import tasks.MainThreadExecutor;
import tasks.ParcelParseException;
import tasks.PendingTask;

public abstract class DriverUtils {

  /**
   * Cached on the first isSpecialDevice call and kept for the process; null means not yet checked.
   */
  public static Boolean isWatch;

  public static Boolean hasCnGoogle;

  /** Pending intent that delivers geofence transitions to GeoReceiver. */
  public static PendingIntent geofencePendingIntent(Context context) {
      // Request code 0, the same intent and FLAG_UPDATE_CURRENT always resolve to one shared
      // PendingIntent, so removal and registration target the same one.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // From API 31 a PendingIntent must state its mutability; mutable lets the location
          // service add transition data to the broadcast.
          flags |= PendingIntent.FLAG_MUTABLE;
      }
      return PendingIntent.getBroadcast(
              context,
              0,
              new Intent(context, GeoReceiver.class),
              flags
      );
  }

  public static Boolean cachedFlag;
  public static Boolean cachedFlagAlt;

  /** True on devices with the cn.google feature running API 30 or later. */
  public static boolean isSpecialDevice(Context ctx) {
    PackageManager pm = ctx.getPackageManager();
    // Each feature lookup runs once per process; later calls read the cached Boolean.
    if (isWatch == null) {
      isWatch = pm.hasSystemFeature("android.hardware.type.watch");
    }
    if (hasCnGoogle == null) {
      hasCnGoogle = ctx.getPackageManager().hasSystemFeature("cn.google");
    }
      //noinspection ConstantConditions
      return hasCnGoogle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }

  public static boolean hasFineLocation(Context context) {
      return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean hasBackgroundLocation(Context context) {
      // Before API 29 there is no separate background permission, so fine location covers both
      // cases.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    } else {
      return hasFineLocation(context);
    }
  }

  public static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("dd", Context.MODE_PRIVATE);
  }

  public static String getServerUrl(Context context) {
    // Falls back to a built-in default until the user saves an address.
    return getPrefs(context).getString("server", "https://driver-api.example");
  }

  public ApiClient createClient(Context context, Looper looper, ClientConfig clientSettings, Object apiOptions,
                                ConnectedCallback connectedCallback, ConnectionFailureCallback failureCallback) {
      return buildClient(context, looper, clientSettings, apiOptions, (ClientCallbacks) connectedCallback,
              (ClientCallbacks) failureCallback);
  }

  public ApiClient buildClient(Context context, Looper looper, ClientConfig clientSettings, Object apiOptions,
                          ClientCallbacks connectionCallbacks, ClientCallbacks connectionFailedListener) {
    throw new UnsupportedOperationException("buildClient must be implemented");
  }

  public static void checkReadEnd(Parcel in, int end) {
    // Pairs with readObjectHeader: after an object's fields are read, the position must equal the
    // end that method returned, or this throws.
    int pos = in.dataPosition();
    if (pos != end) {
      throw new ParcelParseException("Overread allowed size end=" + end, in);
    }
  }

  /** Forgets the stored stops and removes their geofences. */
  public static synchronized void removeGeofences(Context context) {
      SharedPreferences prefs = getPrefs(context);
      // Clearing registered makes the next syncStops register again, even when its stops are
      // unchanged.
      prefs.edit().remove("stops").remove("stopsKey").putBoolean("registered", false).apply();
    int servicesMarker = LocationServicesHolder.initMarker;
    // A fresh client is created per call, and the removal request is sent without waiting for its
    // result.
    ApiClientBase client = new GeofencingApiClient(context, LocationApis.geofencingApi, NoApiOptions.instance, ApiSettings.defaults);

    PendingIntent pendingIntent = geofencePendingIntent(context);
    ApiCallBuilder taskApiCall = new ApiCallBuilder();
    taskApiCall.autoResolve = true;
    taskApiCall.remoteCall = new PendingIntentCall(4, pendingIntent);
    taskApiCall.methodKey = 2425;
    client.execute(1, taskApiCall.build());
  }

  /** Removes the current geofences, then registers up to 90 of the stored stops. */
  public static synchronized void registerStops(Context context) {
      // Reads the payload that JsBridge.syncStops stored; without a payload or without fine
      // location, nothing changes.
      String stops = getPrefs(context).getString("stops", null);

    int servicesMarker = LocationServicesHolder.initMarker;
    GeofencingApiClient geofenceClient = new GeofencingApiClient(context, LocationApis.geofencingApi, NoApiOptions.instance, ApiSettings.defaults);
      if (stops == null || !hasFineLocation(context)) {
          return;
      }

      try {
      JSONObject obj = new JSONObject(stops);
      String loadId = obj.getString("loadId");

      JSONArray list = obj.getJSONArray("stops");
      ArrayList geofences = new ArrayList();

      // Stops beyond the first 90 are left out: a list of 120 registers stops 0 to 89.
      for (int i = 0; i < list.length() && geofences.size() < 90; i++) {
        JSONObject stop = list.getJSONObject(i);
        // The radius has a floor of 150 and defaults to 300: r=100 gives 150, no r gives 300, and
        // r=500 stays 500.
        float radius = (float) Math.max(150, stop.optDouble("r", 300));
        GeofenceBuilder geofence = new GeofenceBuilder();
        // Builder defaults; requestId, transitionTypes, expirationTime and responsiveness are set
        // again below, before build.
        geofence.requestId = null;
        geofence.transitionTypes = 3;
        geofence.expirationTime = -1L;
        geofence.regionType = -1;
        geofence.responsiveness = 0;
          // The request ID joins the load and stop IDs: load L7 and stop 12 give L7|12.
          String requestId = loadId + "|" + stop.getString("id");
        Checks.requireNotNull(requestId, "Request ID can't be set to null");
        geofence.requestId = requestId;

        // A stop missing id, lat or lon throws, and the catch below then skips the whole
        // registration, including stops already built.
        geofence.setRegion(stop.getDouble("lat"), stop.getDouble("lon"), radius);
        // Expires seven days (604,800,000 ms) after now on the elapsed-realtime clock.
        geofence.expirationTime = SystemClock.elapsedRealtime() + 7L * 24 * 60 * 60 * 1000;
        geofence.transitionTypes = 3;
        geofence.responsiveness = 60000;

        geofences.add(geofence.build());
      }

      // The removal call goes first, and GeofenceRegistrar adds the new list only when that call
      // completes, so the new list follows the removal of the old geofences.
      PendingIntent pendingIntent = geofencePendingIntent(context);
      ApiCallBuilder taskApiCall = new ApiCallBuilder();
      taskApiCall.autoResolve = true;
      taskApiCall.remoteCall = new PendingIntentCall(4, pendingIntent);
      taskApiCall.methodKey = 2425;
      PendingTask task = geofenceClient.execute(1, taskApiCall.build());
      GeofenceRegistrar callback = new GeofenceRegistrar(geofences, geofenceClient, context);
      MainThreadExecutor executor = MainExecutors.mainThread;
        ListenerEntry completeListener = new ListenerEntry(executor, callback);
        task.listeners.add(completeListener);
        task.notifyListeners();
    } catch (Exception ignore) {
      // Bad payload from the page - ignore
    }
  }

    /**
     * Synchronized on the class, so an append cannot land between flushQueue's read of the queue
     * and its rewrite.
     */
    public static synchronized void enqueueEvent(Context context, JSONObject item) {
    try {
        // If the stored queue isn't valid JSON, the catch drops this item and leaves the stored
        // queue as it was.
        JSONArray queue = new JSONArray(getPrefs(context).getString("queue", "[]"));
        queue.put(item);
        getPrefs(context).edit().putString("queue", queue.toString()).apply();
    } catch (Exception ignore) { }
  }

  /** Posts the queued events in one batch; the sent ones leave the queue once the server
   *  answered 200, 400 or 401, otherwise everything stays queued. */
  public static void flushQueue(Context context) {
    String queue;
    int count = 0;
    // The snapshot and its length are taken under the lock; the upload runs outside it, so
    // enqueueEvent isn't held up by network delays.
    synchronized (DriverUtils.class) {
      queue = getPrefs(context).getString("queue", "[]");
        try {
            // An unreadable queue leaves count at 0, which ends the flush below.
            count = new JSONArray(queue).length();
        } catch (Exception ignore) {
        }
    }
      String token = getPrefs(context).getString("token", "");
    // Without a token nothing is sent, and the queue keeps growing until a token arrives.
    if (count == 0 || token.isEmpty()) {
      return;
    }

    HttpURLConnection connection = null;
      try {
      URL url = new URL(getServerUrl(context) + "/api/driver/batch");
      connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + token);

      try (OutputStream out = connection.getOutputStream()) {
          // The body is the queue snapshot exactly as stored: a JSON array of events.
          out.write(queue.getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();

      // The server gave a final answer: drop the events that were sent, keep newer ones.
        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_BAD_REQUEST
                || code == HttpURLConnection.HTTP_UNAUTHORIZED) {
        synchronized (DriverUtils.class) {
          JSONArray current = new JSONArray(getPrefs(context).getString("queue", "[]"));
          JSONArray remaining = new JSONArray();
          // Only the first count entries were sent. If 3 were sent and 2 arrived meanwhile,
          // current holds 5 and indices 3 and 4 remain.
          for (int i = count; i < current.length(); i++) {
            remaining.put(current.get(i));
          }
          getPrefs(context).edit().putString("queue", remaining.toString()).apply();
        }
      }
    } catch (Exception ignore) {
      // Keep the queue for the next attempt
    } finally {
        // Runs on success and on failure, releasing the connection either way.
        if (null != connection) {
            connection.disconnect();
        }
    }
  }

  /** Skip to the position right after skipable field. */
  public static void skipField(Parcel parcel, int spec) {
    // Moves past the field's body using the size from its spec, without reading the body.
    int size = readSize(parcel, spec);
    parcel.setDataPosition(parcel.dataPosition() + size);
  }

  /** Read the boolean field. */
  public static boolean readBoolean(Parcel parcel, int spec) {
    enforceSize(parcel, spec, 4);
    // Any nonzero int reads as true.
    return parcel.readInt() != 0;
  }

  public static int readInt(Parcel parcel, int spec) {
    enforceSize(parcel, spec, 4);
    return parcel.readInt();
  }

  public static long readLong(Parcel parcel, int spec) {
    enforceSize(parcel, spec, 8);
    return parcel.readLong();
  }

  public static float readFloat(Parcel parcel, int spec) {
    enforceSize(parcel, spec, 4);
    return parcel.readFloat();
  }

  public static double readDouble(Parcel parcel, int spec) {
    enforceSize(parcel, spec, 8);
    return parcel.readDouble();
  }

  public static int readSize(Parcel parcel, int spec) {
      // If the upper 16 bits of spec are all ones, the size follows as a separate int; otherwise
      // those bits are the size, so spec 0x00080002 gives 8 without reading anything.
      return (spec & 0xFFFF0000) != 0xFFFF0000 ? spec >> 16 & 0xffff : parcel.readInt();
  }

  public static void enforceSize(Parcel parcel, int spec, int targetSize) {
    int size = readSize(parcel, spec);
    // A fixed-width field must declare exactly its width (4 for int, boolean and float, 8 for long
    // and double); any other size throws.
    if (size != targetSize) {
        throw new ParcelParseException("Expected size " + targetSize + " got " + size
                + " (0x" + Integer.toHexString(size) + ")", parcel);
    }
  }

  public static Object[] readTypedArray(Parcel parcel, int spec, Parcelable.Creator creator) {
    int size = readSize(parcel, spec);
    int pos = parcel.dataPosition();
    // A zero size marks an absent value and yields null without reading anything.
    if (size == 0) {
      return null;
    }
    Object[] array = parcel.createTypedArray(creator);
    // Jumps to start plus size, skipping any bytes the creator left unread.
    parcel.setDataPosition(pos + size);
    return array;
  }

  public static ArrayList readTypedList(Parcel parcel, int spec, Parcelable.Creator creator) {
    int size = readSize(parcel, spec);
    int pos = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    ArrayList list = parcel.createTypedArrayList(creator);
    // As in readTypedArray, the position is set to the field's end no matter how much the list
    // consumed.
    parcel.setDataPosition(pos + size);
    return list;
  }

  public static Parcelable readParcelable(Parcel parcel, int spec, Parcelable.Creator creator) {
    int size = readSize(parcel, spec);
    int pos = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
      Parcelable parcelable = (Parcelable) creator.createFromParcel(parcel);
      // Setting the position from the recorded start keeps the next field aligned even if the
      // creator read less than the declared size.
      parcel.setDataPosition(pos + size);
        return parcelable;
  }

  public static String readString(Parcel parcel, int spec) {
    int size = readSize(parcel, spec);
    int beg = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
      String value = parcel.readString();
      // The declared size, not the string's own length, decides where the next field begins.
      parcel.setDataPosition(beg + size);
        return value;
  }

  /**
   * Replaces each "%s" in the template with the next argument; arguments left over are
   * appended in square brackets. An argument whose toString() throws is shown as
   * "&lt;Class@hash threw ExceptionClass&gt;".
   */
  public static String formatMessage(String template, Object... args) {
      int argIndex = 0;
      for (; argIndex < args.length; ++argIndex) {
          String result;
          if (args[argIndex] == null) {
              result = "null";
          } else {
              try {
                  result = args[argIndex].toString();
              } catch (Exception ex) {
                  // identityHashCode never calls the object's own methods, so building this name
                  // cannot fail the way toString did.
                  String className = args[argIndex].getClass().getName();
                  int hash = System.identityHashCode(args[argIndex]);
                  String objectName = className + '@' + Integer.toHexString(hash);
                  // The failure is logged as a warning, with the exception, before the placeholder
                  // text is used.
                  Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING,
                          "com.google.common.base.Strings", "lenientToString",
                          "Exception during lenientFormat for ".concat(objectName), ex);
                  String exceptionName = ex.getClass().getName();
                  result = "<" + objectName + " threw " + exceptionName + ">";
              }
          }
          // The caller's varargs array is overwritten in place with the string forms.
          args[argIndex] = result;
      }
      // Capacity allows 16 characters per argument on top of the template.
      StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
      int templateStart = 0;
      argIndex = 0;
      while (argIndex < args.length) {
          // Stops when no "%s" is left; the remaining arguments go to the bracket list below.
          int placeholderStart = template.indexOf("%s", templateStart);
          if (placeholderStart == -1) {
              break;
          }
          builder.append(template, templateStart, placeholderStart);
          builder.append(args[argIndex++]);
          templateStart = placeholderStart + 2;
      }
      builder.append(template, templateStart, template.length());
      // Example: formatMessage("a %s b", 1, 2) fills one placeholder to get "a 1 b", then appends
      // " [2]".
      if (argIndex < args.length) {
          int next = argIndex + 1;
          builder.append(" [");
          builder.append(args[argIndex]);
          while (next < args.length) {
              builder.append(", ");
              builder.append(args[next++]);
          }
          builder.append(']');
      }
      return builder.toString();
  }

  public static int readObjectHeader(Parcel parcel) {
    // The first int is the header spec: its low 16 bits must equal the object-header marker, and
    // its size gives the object's length.
    int header = parcel.readInt();
    int size = readSize(parcel, header);
    int beg = parcel.dataPosition();
      if ((header & 0xffff) != 20293) {
          throw new ParcelParseException("Expected object header. Got 0x".concat(Integer.toHexString(header)), parcel);
      }
      int end = size + beg;
    // end < beg catches int overflow from a huge size, and end past dataSize means the object
    // would run off the parcel. For example, beg 40 and size 24 give end 64, which is valid when
    // dataSize is at least 64.
    if (end < beg || end > parcel.dataSize()) {
      throw new ParcelParseException("Size read is invalid start=" + beg + " end=" + end, parcel);
    }
    // The returned end is the value checkReadEnd compares the final position against.
    return end;
  }
}
