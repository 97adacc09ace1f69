/*
 * Replacement (stubs/lib) for the Google Play services parcel reader's error: a field or object
 * that does not fit the parcel.
 */
package tasks;

import android.os.Parcel;

public class ParcelParseException extends RuntimeException {
    public ParcelParseException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
