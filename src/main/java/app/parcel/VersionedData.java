/*
 * Base of the keyed parcel writers: the lookup maps that a writer shares with its children, and
 * the calls that walk and write the sections.
 */
package app.parcel;

import maps.LookupMap;

public abstract class VersionedData {
    public final LookupMap keyMap;
    public final LookupMap typeMap;
    public final LookupMap idMap;

    public VersionedData(LookupMap keyMap, LookupMap typeMap, LookupMap idMap) {
        this.keyMap = keyMap;
        this.typeMap = typeMap;
        this.idMap = idMap;
    }

    public abstract VersionedData createChild();

    public abstract boolean seekToKey(int key);

    public abstract void startSection(int key);
}
