/*
 * Replacement (stubs/lib) for the Google Play services parcel writer. Objects are written as a
 * header and fields: a spec int whose low 16 bits are the field id (20293 for the object header)
 * and whose high 16 bits are the size, or all ones with the size in the next int. DriverUtils'
 * readers read them back.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelWriter {
    /** A presence int, then the object. */
    public static void write(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    /** Opens an object (id 20293) or a field whose size is patched by end. */
    public static int begin(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void end(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** The spec of a fixed-width field; its value follows. */
    public static void fixed(Parcel parcel, int id, int size) {
        parcel.writeInt(size << 16 | id);
    }
}
