/*
 * Writes keyed sections into a Parcel and seeks through them again. Each section begins with two
 * ints: a size slot and then the key. startSection fills in the previous section's size once the
 * next section begins, and seekToKey reads those headers to hop from one section to the next.
 * createChild makes a nested writer over the same parcel and the shared lookup maps, bounded by
 * the current position. positions, currentKey and nextKey are the state these calls share, so
 * calls on one instance must stay in order.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import maps.LookupMap;

public final class ParcelWriter extends VersionedData {
    /**
     * Maps each key to the parcel offset of its size slot, so that slot can be patched later.
     */
    public final SparseIntArray positions = new SparseIntArray();
    public final Parcel parcel;
    public final int start;
    public final int end;
    public int position;
    public final String prefix;

    /**
     * Key of the section being written; it stays -1 until the first startSection, which then has
     * no earlier size to patch.
     */
    public int currentKey = -1;
    /**
     * Key of the last header that seekToKey read; it starts at -1.
     */
    public int nextKey = -1;

    public ParcelWriter(Parcel parcel, int start, int end, String prefix, LookupMap keyMap, LookupMap typeMap, LookupMap idMap) {
        super(keyMap, typeMap, idMap);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new LookupMap(), new LookupMap(), new LookupMap());
    }

    @Override
    public final ParcelWriter createChild() {
        Parcel parcel = this.parcel;
        int start = parcel.dataPosition();
        // A child starts where the parcel currently stands. It ends where this writer's walk has
        // reached, or at this writer's own end if the walk has not moved yet.
        int end = this.position == this.start ? this.end : this.position;
        return new ParcelWriter(
                parcel,
                start,
                end,
                this.prefix + "  ",
                this.keyMap,
                this.typeMap,
                this.idMap
        );
    }

    /** Walks the section headers until the wanted key is reached or passed. */
    @Override
    public final boolean seekToKey(int key) {
        while (position < end) {
            if (nextKey == key) {
                return true;
            }
            // Sections are written in rising key order: once the header's key is past the wanted
            // one, the walk stops without reading further.
            if (nextKey > key) {
                return false;
            }
            // Each header holds the section's size counted from its size slot, so adding that size
            // to position lands on the next header. The last section's size is never patched: it
            // runs to the end.
            parcel.setDataPosition(position);
            int fieldEnd = parcel.readInt();
            nextKey = parcel.readInt();
            position = fieldEnd == 0 ? end : position + fieldEnd;
        }
        return nextKey == key;
    }

    /** Patches the size of the previous section, then writes the header of the new one. */
    @Override
    public final void startSection(int key) {
        if (currentKey >= 0) {
            int sizePos = positions.get(currentKey);
            int sectionEnd = parcel.dataPosition();
            parcel.setDataPosition(sizePos);
            // The size includes the two header ints: a section whose size slot is at 100 and whose
            // payload ends at 120 gets 20.
            parcel.writeInt(sectionEnd - sizePos);
            parcel.setDataPosition(sectionEnd);
        }
        currentKey = key;
        positions.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
