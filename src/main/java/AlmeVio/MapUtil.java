package AlmeVio;

import java.util.Hashtable;

/** MapHelper's table access for values of any class. */
class MapUtil {
    static Object get(Hashtable table, String key) { return table.get(key); }

    static void put(Hashtable table, String key, Object value) { MapHelper.put(table, key, value); }
}
