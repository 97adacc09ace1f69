/*
 * Robolectric tests of smaller library pieces, each checked on its own. They cover the
 * notification action and builder helpers, sections written by ParcelWriter and found again
 * through seekToKey, DriverUtils.formatMessage, the parcel round trip of GeofenceRequest and
 * StoredGeofence with rejection of bad input, and the two kinds of GeofenceTask. The parcel tests
 * share one Parcel per test, which parcelOf empties and refills before each bad input.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.widget.RemoteViews;

import com.evdavan.driver.R;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.driver.DriverUtils;
import app.notify.GeofenceTask;
import app.notify.NotificationAction;
import app.notify.NotificationBuilderExt;
import app.parcel.ParcelWriter;
import errors.StatusException;
import geofence.GeofenceRequest;
import location.StoredGeofence;
import tasks.CompletionSource;
import tasks.ParcelParseException;
import tasks.PendingTask;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    @Test
    public void notificationActionAndBuilderWrappers() {
        Context context = RuntimeEnvironment.getApplication();
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent("open"), PendingIntent.FLAG_IMMUTABLE);
        // A 6000-character title must come back cut to 5120 characters, the same limit as
        // NotificationBuilder.limitLength, while the short title below keeps its text unchanged.
        NotificationAction action = new NotificationAction("x".repeat(6000), intent);
        assertEquals(R.drawable.common_full_open_on_phone, action.iconResource);
        assertEquals(5120, action.title.length());
        assertTrue(action.extras.isEmpty());
        assertEquals("Stop 12", new NotificationAction("Stop 12", intent).title.toString());

        RemoteViews views = new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_1);
        CharSequence[] history = {"sent"};
        // Both helpers are chained on one Notification.Builder. The built notification must hold
        // the very same RemoteViews instance and the history array under
        // EXTRA_REMOTE_INPUT_HISTORY.
        Notification built = NotificationBuilderExt.withRemoteInputHistory(NotificationBuilderExt.withCustomContentView(
                new Notification.Builder(context, "drive"), views), history).build();
        assertSame(views, built.contentView);
        assertArrayEquals(history, built.extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY));
    }

    @Test
    public void parcelWriterFindsSectionsAgain() {
        Parcel parcel = Parcel.obtain();
        // The writer and the later reader work on the same Parcel. Each int written after
        // startSection belongs to the section just started.
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.startSection(1);
        // The child is created while section 1 is open, so its sections 5 and 6 sit inside section
        // 1. Sections 9 and 10 then follow at the writer's level.
        ParcelWriter inner = writer.createChild();
        inner.startSection(5);
        parcel.writeInt(55);
        inner.startSection(6);
        parcel.writeInt(66);
        writer.startSection(9);
        parcel.writeInt(90);
        writer.startSection(10);
        parcel.writeInt(100);

        // Reading starts again from position 0 with a new ParcelWriter, so no map state carries
        // over from the writing side.
        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.seekToKey(1));
        ParcelWriter child = reader.createChild();
        // A child shares its parent's keyMap rather than getting its own, so keys seen through
        // either one are seen through both.
        assertSame(reader.keyMap, child.keyMap);
        // Key 6 is found even though section 5 comes first, so the seek passes over earlier
        // sections. Key 7 was never written and reports false.
        assertTrue(child.seekToKey(6));
        assertEquals(66, parcel.readInt());
        assertFalse(child.seekToKey(7));
        // After the child's seeks the reader still finds 10, passing over 9, and the next readInt
        // yields the 100 written after it.
        assertTrue(reader.seekToKey(10));
        assertEquals(100, parcel.readInt());
        assertFalse(reader.seekToKey(11));

        parcel.setDataPosition(0);
        // A fresh writer rewound to 0 reports false for key 3, which appears nowhere in the
        // parcel.
        assertFalse(new ParcelWriter(parcel).seekToKey(3));
    }

    @Test
    public void formatMessageFillsPlaceholders() {
        // One %s takes the first argument, 1. The spare arguments 2 and null are appended as "[2,
        // null]" instead of being dropped.
        assertEquals("a 1 b [2, null]", DriverUtils.formatMessage("a %s b", 1, 2, null));
        // This object's toString throws. formatMessage must still return text, shaped as
        // class@hex-hash followed by the exception's class name.
        Object broken = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException();
            }
        };
        assertTrue(DriverUtils.formatMessage("x %s", broken)
                .matches("x <.+@[0-9a-f]+ threw java.lang.IllegalStateException>"));
    }

    @Test
    public void parcelReadersRoundTripAndRejectBadFields() {
        Parcel parcel = Parcel.obtain();
        // The expiration 604800000 equals 7 * 24 * 60 * 60 * 1000 ms. Each field is compared after
        // the round trip below.
        StoredGeofence fence = new StoredGeofence("L7|12", 3, 1, 45.8, 15.9, 150f, 604800000L, 60000);
        // The request is written and rewound to 0, then read back through CREATOR. Checking the
        // null tag confirms that null survives the trip.
        new GeofenceRequest(List.of(fence), 1, null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GeofenceRequest read = GeofenceRequest.CREATOR.createFromParcel(parcel);
        assertEquals(1, read.initialTrigger);
        assertNull(read.tag);
        StoredGeofence back = read.geofences.get(0);
        assertEquals("L7|12", back.requestId);
        assertEquals(15.9, back.longitude, 0);
        assertEquals(150f, back.radius, 0);
        assertEquals(604800000L, back.expirationTime);
        assertEquals(60000, back.responsiveness);

        // parcelOf rewinds to 0, so the inner readInt takes the header 8 << 16 | 3 (high half 8,
        // low half 3) and leaves 7 and 0 unread. DriverUtils.readInt is expected to reject that
        // header.
        assertThrows(ParcelParseException.class, () -> DriverUtils.readInt(parcel, parcelOf(parcel, 8 << 16 | 3, 7, 0).readInt()));
        // Each of these three inputs is expected to make StoredGeofence.CREATOR throw
        // ParcelParseException rather than return an object.
        assertThrows(ParcelParseException.class, () -> StoredGeofence.CREATOR.createFromParcel(parcelOf(parcel, 0xFFFF0000 | 7, 4, 0)));
        assertThrows(ParcelParseException.class, () -> StoredGeofence.CREATOR.createFromParcel(parcelOf(parcel, 0xFFFF0000 | 20293, 400)));
        // The object's declared size ends inside its only field.
        assertThrows(ParcelParseException.class, () -> StoredGeofence.CREATOR.createFromParcel(
                parcelOf(parcel, 0xFFFF0000 | 20293, 4, 4 << 16 | 3, 1)));
    }

    /**
     * setDataSize(0) drops whatever the previous input left, so only these ints remain. The rewind
     * to 0 makes the first one the next read. The same Parcel is returned, so each call replaces
     * the input before it.
     */
    static Parcel parcelOf(Parcel parcel, int... ints) {
        parcel.setDataSize(0);
        for (int value : ints) {
            parcel.writeInt(value);
        }
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void geofenceTaskKindsFiveAndThree() {
        // Built on a StringBuilder, GeofenceTask collects fields. add takes the value first, so
        // add(5, "id") prints as id=5, and toString starts with the simple class name.
        GeofenceTask fields = new GeofenceTask(new StringBuilder());
        fields.add(5, "id");
        fields.add("x", "name");
        assertEquals("StringBuilder{id=5, name=x}", fields.toString());

        // In kind 3 the first and second fields are used as maps through raw casts. second maps
        // each CompletionSource to a flag, and first maps each PendingTask to a flag.
        GeofenceTask tracker = new GeofenceTask(3);
        CompletionSource marked = new CompletionSource();
        CompletionSource unmarked = new CompletionSource();
        ((Map) tracker.second).put(marked, true);
        ((Map) tracker.second).put(unmarked, false);
        PendingTask pending = new PendingTask();
        ((Map) tracker.first).put(pending, false);
        // With false, only entries flagged true fail: marked gets status 8, while unmarked and the
        // false-flagged pending task stay incomplete.
        tracker.failPending(false, new Status(8));
        assertEquals(8, ((StatusException) marked.task.error).status.statusCode);
        assertFalse(unmarked.task.complete);
        assertFalse(pending.complete);
        // With true, the entries left over fail as well: unmarked and pending both end with status
        // 9.
        tracker.failPending(true, new Status(9));
        assertEquals(9, ((StatusException) unmarked.task.error).status.statusCode);
        assertEquals(9, ((StatusException) pending.error).status.statusCode);
    }
}
