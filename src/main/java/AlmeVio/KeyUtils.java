package AlmeVio;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Helpers for the attribute names of items: the case-folded form under which a case-insensitive
 * item stores a name, and the names of a map as an Enumeration.
 */
public class KeyUtils {
    public static String normalize(String name) {
        return name == null ? null : name.toLowerCase();
    }

    public static Enumeration keys(HashMap map) {
        return Collections.enumeration(map.keySet());
    }
}
