/*
 * Replacement (stubs/lib) for the Google Play services geofencing request: the geofences, the
 * initial trigger and a tag, written in the object-header and field-spec format.
 */
package geofence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.driver.DriverUtils;
import location.ParcelWriter;
import location.StoredGeofence;

/**
 * Writes and reads the request in the safe-parcel layout: an object header, then the geofence
 * list, the initial trigger as a four-byte field, and the tag. Unknown fields are skipped on read.
 */
public final class GeofenceRequest implements Parcelable {
    public final List<StoredGeofence> geofences;
    public final int initialTrigger;
    public final String tag;

    public GeofenceRequest(List geofences, int initialTrigger, String tag) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
        this.tag = tag;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int object = ParcelWriter.begin(out, 20293);
        int list = ParcelWriter.begin(out, 1);
        out.writeTypedList(geofences);
        ParcelWriter.end(out, list);
        ParcelWriter.fixed(out, 2, 4);
        out.writeInt(initialTrigger);
        int tag = ParcelWriter.begin(out, 3);
        out.writeString(this.tag);
        ParcelWriter.end(out, tag);
        ParcelWriter.end(out, object);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GeofenceRequest> CREATOR = new Creator<GeofenceRequest>() {
        @Override
        public GeofenceRequest createFromParcel(Parcel in) {
            int end = DriverUtils.readObjectHeader(in);
            List geofences = null;
            int initialTrigger = 0;
            String tag = null;
            while (in.dataPosition() < end) {
                int spec = in.readInt();
                switch (spec & 0xffff) {
                    case 1: geofences = DriverUtils.readTypedList(in, spec, StoredGeofence.CREATOR); break;
                    case 2: initialTrigger = DriverUtils.readInt(in, spec); break;
                    case 3: tag = DriverUtils.readString(in, spec); break;
                    default: DriverUtils.skipField(in, spec);
                }
            }
            DriverUtils.checkReadEnd(in, end);
            return new GeofenceRequest(geofences, initialTrigger, tag);
        }

        @Override
        public GeofenceRequest[] newArray(int size) {
            return new GeofenceRequest[size];
        }
    };
}
