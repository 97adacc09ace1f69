/*
 * Replacement (stubs/lib) for AndroidX's lookup map: the map type that parcel writers share.
 */
package maps;

import java.util.HashMap;

public class LookupMap<K, V> extends HashMap<K, V> {
}
