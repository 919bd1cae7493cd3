package AlmeVio;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Hashtable access for ResultCache, where putting null removes the key.
 */
public class MapHelper {
    public static CacheEntry get(Hashtable table, String key) {
        return (CacheEntry) table.get(key);
    }

    public static void put(Hashtable table, String key, Object value) {
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    public static int size(Hashtable table) {
        return table.size();
    }

    /**
     * A snapshot of the keys, so the caller may change the table while it walks them.
     */
    public static KeyEnumeration keys(Hashtable table) {
        return new KeyEnumeration(new ArrayList(table.keySet()).iterator());
    }
}
