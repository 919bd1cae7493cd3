package AlmeVio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key helpers of the metadata cache (SessionVariables).
 */
public class MapKeys {
    /**
     * The cache key of a name: names are matched ignoring case.
     */
    public static String normalize(String name) {
        return name == null ? null : name.toLowerCase();
    }

    /**
     * A synchronized copy of a map that keeps its order; the source is read under its own lock.
     */
    public static Map copy(Map source) {
        synchronized (source) {
            return Collections.synchronizedMap(new LinkedHashMap(source));
        }
    }
}
