/*
 * Replacement (stubs/lib) for the Google Play services geofence: a circle around a point, its
 * transitions and expiry, written in the object-header and field-spec format.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import app.driver.DriverUtils;

/**
 * Unlike the Google Play services geofence, which also parcels a loitering delay as field 9 for
 * dwell transitions, this stub writes only fields 1 to 8 and its reader skips a field 9 it meets,
 * so no loitering delay survives a round trip.
 */
public final class StoredGeofence implements Parcelable {
    public final String requestId;
    public final int transitionTypes;
    public final int regionType;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final long expirationTime;
    public final int responsiveness;

    public StoredGeofence(String requestId, int transitionTypes, int regionType, double latitude, double longitude,
                          float radius, long expirationTime, int responsiveness) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.regionType = regionType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationTime = expirationTime;
        this.responsiveness = responsiveness;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int object = ParcelWriter.begin(out, 20293);
        int id = ParcelWriter.begin(out, 1);
        out.writeString(requestId);
        ParcelWriter.end(out, id);
        ParcelWriter.fixed(out, 2, 8);
        out.writeLong(expirationTime);
        ParcelWriter.fixed(out, 3, 4);
        out.writeInt(regionType);
        ParcelWriter.fixed(out, 4, 8);
        out.writeDouble(latitude);
        ParcelWriter.fixed(out, 5, 8);
        out.writeDouble(longitude);
        ParcelWriter.fixed(out, 6, 4);
        out.writeFloat(radius);
        ParcelWriter.fixed(out, 7, 4);
        out.writeInt(transitionTypes);
        ParcelWriter.fixed(out, 8, 4);
        out.writeInt(responsiveness);
        ParcelWriter.end(out, object);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoredGeofence> CREATOR = new Creator<StoredGeofence>() {
        @Override
        public StoredGeofence createFromParcel(Parcel in) {
            int end = DriverUtils.readObjectHeader(in);
            String requestId = null;
            int transitionTypes = 0, regionType = -1, responsiveness = 0;
            double latitude = 0, longitude = 0;
            float radius = 0;
            long expirationTime = -1;
            while (in.dataPosition() < end) {
                int spec = in.readInt();
                switch (spec & 0xffff) {
                    case 1: requestId = DriverUtils.readString(in, spec); break;
                    case 2: expirationTime = DriverUtils.readLong(in, spec); break;
                    case 3: regionType = DriverUtils.readInt(in, spec); break;
                    case 4: latitude = DriverUtils.readDouble(in, spec); break;
                    case 5: longitude = DriverUtils.readDouble(in, spec); break;
                    case 6: radius = DriverUtils.readFloat(in, spec); break;
                    case 7: transitionTypes = DriverUtils.readInt(in, spec); break;
                    case 8: responsiveness = DriverUtils.readInt(in, spec); break;
                    default: DriverUtils.skipField(in, spec);
                }
            }
            DriverUtils.checkReadEnd(in, end);
            return new StoredGeofence(requestId, transitionTypes, regionType, latitude, longitude, radius,
                    expirationTime, responsiveness);
        }

        @Override
        public StoredGeofence[] newArray(int size) {
            return new StoredGeofence[size];
        }
    };
}
